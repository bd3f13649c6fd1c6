/*
 * An Android screen that lists one podcast's episodes and lets the user play, pause, stop, rewind,
 * download, delete, share or inspect them. onCreate either builds the playlist at once from
 * resource arrays or asks Podcast38307_PlaylistManager to load a saved JSON file. The manager
 * answers later through PlaylistManagerReceiver, which replaces the playlist, hands it to
 * AudioService and rebinds the list adapter. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop undoes all of it. CacheStatusTask checks
 * cache entries against files on disk and against the service's playback state. Setting a
 * ringtone, notification or alarm sound first needs the write-settings permission and then storage
 * permission, and pendingRequestType and pendingItemIndex carry the request across those
 * asynchronous steps.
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
 * This activity shows the podcast's playlist and allows you to play it or stop it.
 */
public class Podcast38307 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so it is shared by every instance of this screen. When false,
     * onCreateItemContextMenu leaves out the download and download-and-play commands, but cancel,
     * stream and the playback commands are still offered.
     */
    private static boolean downloadEnabled = true;
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
    /**
     * Set in audioConnection.onServiceConnected and cleared only in onDestroy. onStop unbinds
     * without clearing it, so the many null checks below tell whether a service was ever
     * connected, not whether a binding is live right now.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBinding is set just before bindService and cacheBound once the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * that is still pending is also released.
     */
    private boolean cacheBound, cacheBinding;
    /**
     * The bound cache service. It is assigned in cacheConnection and set to null in onStop after
     * unbinding. While it is null, the context menu commands fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCache;
    /**
     * Each receiver field is created and registered in onStart only when it is null, and
     * unregistered and set back to null in onStop. A non-null field therefore means the receiver
     * is currently registered.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. Every receiver here is registered with it, so only in-process local
     * broadcasts reach them.
     */
    private LocalBroadcastManager broadcastManager;
    // An asynchronous task which updates the UI to show which tracks are cached and which are not.
    private CacheStatusTask cacheStatusTask;
    // A view showing additional info about the loading track.
    private View trackInfoView;
    // The y position of the scroller within the description portion of the track info view.
    int trackInfoScrollY;
    // The title of the track associated with the info.
    String trackInfoTitle;
    // The album of the track associated with the info.
    String trackInfoAlbum;
    // The artist of the track associated with the info.
    String trackInfoArtist;
    // The year of the track associated with the info.
    String trackInfoYear;
    // Any info from the Shoutcast server about the currently loading track.
    String trackInfoShoutcast;
    // The description of the track associated with the info.
    String trackInfoDescription;
    /**
     * The item whose details are being fetched for the track info dialog. Context menu group 6
     * sets it before showDialog(3), and onPrepareDialog reads it to pick a loader. It is saved as
     * a Parcelable, so a restart during a load reopens the dialog.
     */
    AudioItem gettingTrackInfoItem;
    // An asynchronous task which gets more info about a track.
    TrackInfoLoader trackInfoTask;
    // A stream URL equal to this one is not queried again for its metadata.
    volatile String lastHtml;
    /**
     * True when the track-type and track-file arrays describe an expandable playlist. It decides
     * whether the playlist is loaded through the manager service and saved in onStop, and whether
     * onRestart refreshes ads. It survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto-play track is pending, updateListAdapter and the service connection
     * start track 0, but only if the service is stopped or paused on another playlist. onCreate
     * resets it.
     */
    private boolean reloadPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null when the menu is not built yet or has no
     * refresh item. refreshSpinning remembers a spinner request made while this was null, and
     * needRefreshAction decides whether onCreateOptionsMenu keeps the item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo posts dialog 2 until the user presses OK or cancels it.
     * It is saved across recreation, gates onPrepareDialog's filling of dialog 2, and makes
     * onCreate ask the manager for a maximum age of 0.
     */
    boolean showingTrackInfo;
    // The playlist to display and play.
    private Playlist playlist;
    private CacheController cacheSource;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Set by onToolbarSwatchReady, which ignores a color value of -1.
     */
    private int toolbarColor;
    /**
     * The last text passed to setStatusText. It is saved and restored so the title view shows the
     * same message after recreation.
     */
    private String statusText;
    /**
     * -1 means not yet resolved. onCreate fills it once from TitleResolver, and the share commands
     * use it to build fallback text when an item gives no text.
     */
    int themeIndex = -1;
    // The permission request that is currently pending.
    private int pendingRequestType = -1;
    // The index of the item to set as a sound after permission has been granted.
    private int pendingItemIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart, so a change made in the preferences screen
     * takes effect when the user returns.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * Created lazily and reused by setRepeatMode. Repeated taps on the repeat indicator replace
     * the text of the one toast instead of queuing several.
     */
    private Toast toast = null;
    private int pendingSeekPosition = -536870913;
    private int lastSeekPosition = -536870913;
    /**
     * audioBinding is raised before bindService so that onStart and playTrack do not bind twice.
     * audioBound is raised in onServiceConnected. onStop clears both after unbinding.
     */
    private boolean audioBound = false, audioBinding = false;
    /**
     * These gate context menu groups 1, 2 and 3 in onContextItemSelected. All start false and
     * nothing in this class sets them, so those commands return true without doing anything.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
    /**
     * shareAllowed gates the share context command (group 4). shareMenuVisible decides in
     * onCreateOptionsMenu whether the toolbar share item is shown as an action or removed.
     */
    private boolean shareAllowed = true, shareMenuVisible = true;
    // Toggled by the blink task to flash the current time view.
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so it is bound to the main thread's looper. Loader
     * callbacks post dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    // The track to auto-play once the service has been bound.
    private int autoPlayTrack = -1;

    /**
     * Each run flips the current-time view between visible and invisible. blinkOn starts false, so
     * the first run hides the view and sets blinkOn to true, and the second run shows it again.
     * Nothing happens before the view has been looked up.
     */
    private BlinkScheduler blinkTask = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and the current time while a track is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is still written to the seek bar, but the time text shows
                    // 0:00 instead of formatting the negative value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast38307.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the PendingIntent that a finished download fires to start playback. It carries a PLAY
     * action for AudioService with the track index, player type 2, playlist id and manager prefix,
     * plus an optional title. It also nests a second PendingIntent that loads this podcast's
     * playlist JSON, which the service can send if it needs the list. With flags 0, Android
     * returns an existing PendingIntent for an equal intent and request code and keeps its old
     * extras. Case 11 therefore passes a fresh RequestCodes.next() value each time.
     */
    static PendingIntent buildPlayIntent(
            final Context context,
            final Playlist playlist,
            final int trackIndex,
            final String trackTitle,
            final int requestCode) {
        Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
        // The playlist id is added only for a non-null playlist. A null playlist still yields a
        // working intent that has a track index but no id.
        if (playlist != null) intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38307_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast38307_PlaylistManager.createLoadIntent(context, "Podcast38307_playlist.json");
        // The nested load intent takes its own new request code, so it cannot match and reuse the
        // outer play PendingIntent or one from an earlier call.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    // Builds a string to describe an item for sharing.
    private String buildShareText(final AudioItem audioItem) {
        final String noTitle = "";
        String title = noTitle;
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one of artist, album or date is
            // present, so a bare title gives "Ep " followed by the uri, with no empty "()".
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) title += ", " + album;
                    if (hasYear) {
                        // The date string is parsed and shown with an abbreviated month and a
                        // date, in the device locale's format.
                        Date albumDate = DateParser.parse(year);
                        title += ", " + DateUtils.formatDateTime(this, albumDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        Date albumDate = DateParser.parse(year);
                        title += ", " + DateUtils.formatDateTime(this, albumDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (hasYear) {
                    Date albumDate = DateParser.parse(year);
                    title += DateUtils.formatDateTime(this, albumDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                }
                title += ")";
            }
            // The title is never empty in this branch, so a single space always separates the
            // title part from the uri.
            if (title.length() > 0) title += " ";
            title += audioItem.uri;
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            title = audioItem.uri;
        } else {
            title = noTitle;
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Sets a sound once storage write access is available. The pending type and index are stored
     * first, because the permission result arrives later through onRequestPermissionsResult. The
     * request type doubles as the permission request code: 1 means ringtone, 2 notification and 3
     * alarm. A rationale dialog is shown only when Android reports that the user denied the
     * permission before.
     */
    private void requestStorageAndSetSound(final int requestType, final int itemIndex) {
        // Request runtime permissions for the storage if they aren't already available.
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast38307.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // This is only called if the user denied the permission previously, so explain why it's needed.
                final String text = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Podcast38307.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Podcast38307.this.pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // A negative button, any other button, or the cancel listener
                                // below clears the pending request. A later permission result then
                                // has nothing to act on.
                                Podcast38307.this.pendingRequestType = -1;
                                Podcast38307.this.pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Podcast38307.this.pendingRequestType = -1;
                        Podcast38307.this.pendingItemIndex = -1;
                    }
                };
                showPermissionRationale(text, listener, cancelListener);
            } else {
                // The permission has not been requested before.
                ActivityCompat.requestPermissions(Podcast38307.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission is already held, so the sound is set at once. The same 1, 2 and 3 mapping
            // to RingtoneManager types is used in onRequestPermissionsResult. Any other type does
            // nothing, and the pending fields are cleared in every case.
            switch (requestType) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Called by the track info loaders when details are ready. The task and item fields are
     * cleared at once, so the progress dialog's cancel listener and onSaveInstanceState no longer
     * see a load in progress. The dialog work is posted to the main-thread handler. There,
     * progress dialog 3 is removed, the fields are filled, the scroll position is reset to the top
     * and dialog 2 is shown, so onPrepareDialog fills it from these fields.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show any metadata in a dialog.
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Fills in the track info fields shown by the track info dialog.
    private void setTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Fills the fields that onPrepareDialog shows. When real stream info is present, the
        // stream's song title is appended to the item title after a blank line, and five status
        // lines are built. Artist, album and year are always set to empty, so their rows are
        // hidden. The description is copied from the item, so it may be null.
        String shoutcast;
        // StreamInfo.empty() is compared by reference, which is how the cached-url path in
        // onPrepareDialog, which passes StreamInfo.empty(), ends up here with only the title and
        // description.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String cr = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + cr + cr + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Five lines are built: online/offline (any non-zero online value counts as online),
            // current and unique listeners, peak, maximum and bitrate.
            shoutcast =
                    getString(streamInfo.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + cr +
                            getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + cr +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + cr +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + cr +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Applies a repeat mode to the bound service and to the local playlist, then persists its enum
     * name under REPEAT_MODE in a shared preferences file. commit writes the change synchronously
     * before the toast. The options menu passes a null message, so it changes the mode silently,
     * while the repeat indicator passes a message and shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        // Save the new playback settings.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app1010503.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows the explanation dialog for a permission. Both buttons share one listener, which tells
     * them apart by the which argument. Pressing back or touching outside the dialog goes to
     * cancelListener instead, so every way out of the dialog is handled.
     */
    private void showPermissionRationale(final String text,
                                         final DialogInterface.OnClickListener listener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True for a non-null url that differs from lastHtml. The track info path uses this to skip a
     * stream metadata query for the last url that onError recorded as not worth asking again. A
     * null url always gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * The title view is looked up again when the field is null. playTrack and onStop clear that
     * field, so the next call after either of them finds the view afresh.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Opens the system screen where the user can allow this package to modify system settings,
     * with request code 50. The pending type and index stay stored while that screen is open.
     * onActivityResult 50 then checks the permission again and continues with
     * requestStorageAndSetSound.
     */
    private void requestWriteSettingsPermission(final int requestType,
                                                final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        final String text = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev295341.app1010503"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };
        showPermissionRationale(text, listener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's state. When the
     * service's current list is an unrelated playlist, the method returns without changing
     * anything. When the service holds an older version of this podcast's list, its current track
     * is found again in the new list, first by item and then by uri. The playback state is copied
     * across, and the new list then replaces the service's playlist.
     */
    private void applyPlaylistToService(final Playlist newPlaylist) {
        // Pass any new playlist to the service, preserving state from the old one.
        if (audioService != null && newPlaylist != null) {
            Playlist curList = audioService.getPlaylist();
            if (curList != null) {
                Playlist.checkState();
                // When the service's list is equal to this screen's old list, the index remapping
                // is skipped, and only the playback state is copied across.
                if (!curList.isEqualTo((Object) this.playlist)) {
                    // Leave the service alone if it is playing an unrelated playlist.
                    if (!curList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Maintain the same item index in the new playlist if possible.
                    int trackIndex = curList.getCurrentIndex();
                    // The service's index is trusted only when it is set and still points at the
                    // item the service reports as current. Otherwise the current item is searched
                    // for in the new list. If there is no current item, the index becomes -1.
                    if (trackIndex == -1 || !AudioItem.areSame(curList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else trackIndex = -1;
                    }
                    // An index that does not fit the new list, for example -1 when the track was
                    // not found, is not applied, so the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }
                // Keep the same playback state in the new playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Player type 2 is the value this activity sends everywhere it tells the service who
            // is playing.
            audioService.playerType = 2;
        }
    }

    private void setTimeText(final String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Makes the given track current and asks the service to play it.
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The RecyclerView must already exist, which onCreate guarantees. The item comes from the
        // adapter, so an index the adapter does not know leaves playback unchanged.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", index);
            if (audioCache != null) {
                // Resume from the saved position, if any.
                int position = audioCache.getProgress(audioItem.uri);
                // A negative value means no saved position, so no seek is requested. A saved 0 is
                // passed explicitly.
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // The title view reference is dropped so that setStatusText looks the view up again
            // after playback starts.
            trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts SetRingtoneService for one playlist item. The order of checks is: external storage
     * mounted, a playlist exists, the index is valid and the item is not null, the item is not a
     * live stream, and a ringtone needs a phone radio. Each failed check shows a toast naming the
     * problem. The service reports back through broadcasts that SetRingtoneReceiver listens for.
     */
    private void setAsSound(final int itemIndex,
                            final int type) {
        boolean extStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (extStorageAvailable) {
            if (playlist != null) {
                // Find the currently selected playlist item and set it as the sound.
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        // Live streams cannot be set as ringtones.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone. Only the ringtone type is
                        // refused on devices without a phone radio, while notification and alarm
                        // sounds are still allowed there.
                        boolean phoneAvailable = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (!phoneAvailable && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the localized name of a sound type for toast messages. Any value other than the three
     * RingtoneManager types throws IllegalArgumentException, and every caller here passes one of
     * those three.
     */
    private String getSoundTypeName(final int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38307_activity_title);
    }

    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Replaces the manager's current playlist with a freshly built one that has only settings,
     * then asks the manager service to expand it from the resource arrays and save the result to
     * the JSON file. The expanded list comes back through the PLAYLIST_EXPANDED broadcast. The
     * refresh spinner starts here and is stopped by that broadcast or by an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        // Ask the playlist manager service to expand the playlist in the background.
        Intent intent = new Intent(
                "com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast38307_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Podcast38307/podcast_playlist_1010503_295341_38307";
        builder.startReason = Playlist.StartReason.MANUAL;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev295341.app1010503.Podcast38307_Episode";

        // Hand this playlist to the playlist manager.
        Podcast38307_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38307_track_files);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38307_track_titles);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38307_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38307_track_types);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38307_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    // Updates the adapter on the playlist.
    private void updateListAdapter() {
        if (recyclerView == null) return;
        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast38307);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (audioCache != null) adapter.setCacheController(audioCache);
            }
        }

        // Scroll to the last-viewed position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(lastIndex);
        }

        // Start any track that was requested before the playlist was ready.
        if (playlist != null && audioService != null) {
            // A startup track plays only if the service is stopped, or is paused on another
            // playlist. The request is cleared either way so it cannot fire twice.
            if (autoPlayTrack >= 0) {
                // Here wasPlaying means the service is already on this podcast's list. A paused
                // service on this list is left alone, so the user's paused episode is not
                // replaced.
                boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (reloadPending) {
                boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                    playTrack(0);
                }
            }
            reloadPending = false;
        }
    }

    // Gets the shuffle mode used for this playlist.
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = this.audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row so the list reopens at the same place. NO_POSITION, which
     * happens for an empty list or a row taller than the screen, is stored as 0. The playback
     * state name and current index are written too when a playlist exists. It is called from
     * onPause and just before a manual refresh.
     */
    private void saveListState() {
        // Save the current first visible item in the list so it can be restored when the app is re-opened.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) firstItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * True only when the service is connected and is playing from this screen's playlist. Prev and
     * next use it to choose between commanding the service and moving the local index, and
     * AudioServiceReceiver uses it to ignore broadcasts about other playlists.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Is this app allowed to set the ringtone, notification, and alarm sound?
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Marshmallow and later, setting the sounds needs the WRITE_SETTINGS permission.
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * The spinner is the refresh item's action view. If the options menu is not built yet,
     * refreshSpinning records the request, and onCreateOptionsMenu replays it once the item
     * exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else refreshSpinning = true;
    }

    /**
     * The flag is cleared even when there is no menu item, so a later onCreateOptionsMenu does not
     * start a spinner that is no longer wanted.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    // Saves the playlist to a file.
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast38307_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38307_playlist.json");
        Podcast38307_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row. CLEAR_TOP brings back an existing episode
     * screen instead of stacking a new one, and the playlist is handed over through the manager's
     * static field. Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) return;

        // Open the episode activity for this item.
        Intent intent = new Intent(this, Podcast38307_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast38307_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdManager.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds a row's context menu. The group id encodes the command and the item id is the row
     * index, which onContextItemSelected decodes. Remote items that are not cached get download,
     * cancel, stream, pause, stop and rewind. Local or cached items get play, pause, stop, rewind
     * and delete. Without a bound cache, only the header, track info and share remain.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) menu.setHeaderTitle(audioItem.title);
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCache != null) {
                // These commands only apply to remote streams that are not in the cache.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCache.isInCache(audioItem.uri)) {
                    if (downloadEnabled) {
                        boolean canDownload = true;
                        if (audioCache != null) {
                            CacheItem.CacheStatus status = audioCache.getStatus(audioItem.uri);
                            // Downloading is not offered when the file is already queued,
                            // downloading, downloaded or playing from the cache.
                            if (status == CacheItem.CacheStatus.QUEUED
                                    || status == CacheItem.CacheStatus.DOWNLOADING
                                    || status == CacheItem.CacheStatus.DOWNLOADED
                                    || status == CacheItem.CacheStatus.PLAYING) {
                                canDownload = false;
                            }
                        }
                        if (canDownload) {
                            // While the item is streaming, download-and-play is hidden but a plain
                            // download is still offered.
                            if (audioCache.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // If the file is downloading, add the cancel command.
                    boolean isDownloading = false;
                    isDownloading = audioCache != null && audioCache.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered only when the item is not already streaming,
                    // downloading, downloaded or playing from the cache.
                    boolean canStream = true;
                    if (audioCache != null) {
                        CacheItem.CacheStatus cacheStatus = audioCache.getStatus(audioItem.uri);
                        if (cacheStatus == CacheItem.CacheStatus.STREAMING
                                || cacheStatus == CacheItem.CacheStatus.DOWNLOADING
                                || cacheStatus == CacheItem.CacheStatus.DOWNLOADED
                                || cacheStatus == CacheItem.CacheStatus.PLAYING) {
                            canStream = false;
                        }
                    }
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // If this track is playing or paused, pause or stop applies.
                    boolean onCurrentPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = onCurrentPlaylist && playlist.isCurrentIndex(index);
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current track, stop is offered while it is playing or paused, and
                    // rewind only when the service position is past 0. For any other row, rewind
                    // appears when the cache holds a saved position above 0.
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getProgress(audioItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean onCurrentPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = onCurrentPlaylist && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // This branch reads the playlist's own playback state, not the service's. For
                    // example, the current track in Paused state shows play, stop and possibly
                    // rewind, but not pause.
                    if (!currentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getProgress(audioItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete applies only to a copy that is actually in the cache, so local files
                    // that were never downloaded cannot be removed from here.
                    if (audioItem != null && audioCache.isInCache(audioItem.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            menu.add(6, index, 0, R.string.track_info_dialog_title);
            // Track info and share are added regardless of whether the cache is bound. Without a
            // cache the menu holds only the header, track info and share.
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the permission is now
     * granted and a request is still pending, the storage step continues. If it is denied, the
     * pending request is dropped. Other codes pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        requestStorageAndSetSound(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    // The write settings permission has been denied.
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. Play hands this playlist to the service and
     * plays its current index, or index 0 without a playlist. Prev and next command the service
     * only when it is playing this list; otherwise they move the local index and redraw the rows.
     * The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, and shows a
     * toast at each step.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast38307");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap then selects
                // ONE_TRACK.
                final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list index and the group id carries the command, matching how
        // onCreateItemContextMenu adds items.
        final int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: {
                    // Set this item as the ringtone.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            // The write-settings permission comes first. Only once that is held
                            // does the storage permission step and the actual setting of the sound
                            // follow.
                            requestStorageAndSetSound(1, index);
                        } else requestWriteSettingsPermission(1, index);
                    }
                    break;
                }
                case 2: {
                    // Set this item as the notification sound.
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(2, index);
                        } else requestWriteSettingsPermission(2, index);
                    }
                    break;
                }
                case 3: {
                    // Set this item as the alarm sound.
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(3, index);
                        } else requestWriteSettingsPermission(3, index);
                    }
                    break;
                }
                case 4: {
                    // Share this item to another app.
                    if (shareAllowed) {
                        // The intent is started only when an item was found, so the error toasts
                        // replace the share sheet instead of sharing empty text.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String title = buildShareText(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, TitleResolver.getTitle(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads it from this field to start the matching info loader.
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Play (15) and stream (14) do the same thing. Whether the file plays from the
                // cache or streams is decided by the service from the item.
                case 15:
                case 14: {
                    // Set this item as the active one and order it to play immediately.
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast38307");
                    break;
                }
                case 16: {
                    // Pause this item if it is the current track.
                    boolean currentTrack = audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop affect the service only when the selected row is the current
                    // track of the playlist the service is playing. A stale menu on another row
                    // does nothing.
                    if (currentTrack && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    // Stop this item if it is the current track.
                    boolean currentTrack = audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist());
                    if (currentTrack && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    // Set position of this item to the beginning
                    boolean needUpdate = false;
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        // For the current track, the service seeks to 0 and the saved position is
                        // cleared. For any other row, only the saved position is cleared, which
                        // needs a bound cache. The rows redraw only when something actually
                        // changed.
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                audioCache.updateProgress(playlist.getUri(index), 0);
                            }
                            needUpdate = true;
                        } else if (audioCache != null) {
                            audioCache.updateProgress(playlist.getUri(index), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 11: {
                    // Download this item and play it when the download is done.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and local items cannot be downloaded, so those rows are
                        // silently ignored even if the command arrives.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = buildPlayIntent(this, playlist, index, audioItem.title, requestCode);
                            if (autoPlayIntent != null) {
                                if (audioCache != null) {
                                    // A bound cache starts the download directly with the
                                    // auto-play intent. Without a binding, the same request is
                                    // sent as a DOWNLOAD intent, which also starts the cache
                                    // service if needed.
                                    audioCache.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast38307");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download the item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.downloadFile(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel this item's download if it is in progress.
                    if (playlist != null && audioCache != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCache.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete the local copy of this item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCache != null) {
                                audioCache.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Group ids this screen does not handle, and rows with NO_POSITION, are passed
                    // to the superclass, which decides whether they are consumed.
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list and restores track-info and refresh state from the saved bundle. It reads
     * an optional auto-play track index from the launching intent. Then it either asks the manager
     * to load the saved playlist file, when the list is expandable and no load is already running,
     * or builds a fixed playlist from resources and shows it at once. The service bindings
     * themselves wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38307_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) themeIndex = TitleResolver.getTitleId(this);

        boolean needShowTrackInfo = false;
        if (savedInstanceState != null) {
            needShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needShowTrackInfo;
            // The url that onError recorded is kept across recreation, so a stream that returned
            // no usable metadata is not queried again after rotation.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info load that was still in progress counts as showing the dialog, so the
            // shorter maximum age below is also used.
            if (gettingTrackInfoItem != null) needShowTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Check whether any track should be played at startup.
        Intent intent = getIntent();
        if (intent != null) {
            // A track index passed by the launcher is played once the playlist and service are
            // both ready. It is consumed either in updateListAdapter or when the service connects,
            // whichever can act first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        reloadPending = false;
        // Set up to load the playlist from a file.
        if (!Podcast38307_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38307_track_types,
                    R.array.Podcast38307_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // delta is 24 * 60 * 60 * 1000 = 86,400,000 ms, passed as MAX_AGE_MILLISECS. While
                // track info is showing or pending, 0 is passed instead.
                long delta = 0;
                if (!showingTrackInfo && !needShowTrackInfo) {
                    delta = 24 * 60 * 60 * 1000;
                }
                Intent intent1 = new Intent(
                        "com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Podcast38307_PlaylistManager.class);
                intent1.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38307_playlist.json");
                intent1.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.MAX_AGE_MILLISECS", delta);
                startService(intent1);
            } else {
                // The playlist is not expandable.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Podcast38307/podcast_playlist_1010503_295341_38307";
                builder = builder.addTracks(this,
                        R.array.Podcast38307_track_files,
                        R.array.Podcast38307_track_titles,
                        R.array.Podcast38307_track_descriptions,
                        R.array.Podcast38307_track_types);
                builder.startReason = Playlist.StartReason.MANUAL;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev295341.app1010503.Podcast38307_Episode";
                // The fixed playlist exists right away, so the adapter is bound now instead of
                // waiting for a manager broadcast.
                playlist = builder.build();
                updateListAdapter();
            }
        } else {
            // The playlist manager is already loading the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast38307_track_types,
                        R.array.Podcast38307_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A refresh that is still expanding gets its spinner back. If the menu is not built
            // yet, the request is kept for onCreateOptionsMenu.
            if (Podcast38307_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the managed dialogs. Id 2 is the track info dialog, and its inflated view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields and scroller.
     * Id 3 is the indeterminate progress dialog shown while details load. Any other id goes to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not reopened
                        // after the next recreation.
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, listener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task.
                        if (trackInfoTask != null) {
                            // The loader is cancelled with interruption and the item is forgotten.
                            // removeDialog discards the progress dialog, so the next showDialog(3)
                            // builds a new one and onPrepareDialog starts a new load.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the list menu. Share is forced onto the toolbar when allowed and removed otherwise.
     * The refresh item is kept only for expandable playlists, and keeping it here is what lets a
     * spinner requested earlier finally appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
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

    /**
     * The info loader is cancelled so its callback cannot post dialog work to a destroyed
     * activity. The service reference is dropped here because onStop only unbinds.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items. Items that are not handled, including both shuffle items, reach
     * super.onOptionsItemSelected, and its answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the refresh, because updateListAdapter scrolls
                // back to it when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast38307");
                processed = true;
                break;
            }
            case R.id.share: {
                String title = "";
                // Share prefers the service's now-playing text, unless it equals the no_track
                // string, and then adds the current item's uri. Without a current service track,
                // the playlist's current item is described with buildShareText. If both are empty,
                // the text falls back to the app title for themeIndex.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (title.length() > 0) title += " ";
                        title += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    title = buildShareText(audioItem);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, TitleResolver.getTitle(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // Left to the superclass.
                break;
            }
            case R.id.shuffle_mode_on: {
                // Left to the superclass.
                break;
            }
            case R.id.goto_current_track: {
                // Opens the current episode only when the service is playing this podcast's list
                // and has a current index. Otherwise a toast says there is no current track.
                if (playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != RecyclerView.NO_POSITION) {
                        Intent intent = new Intent(this, Podcast38307_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast38307_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            }
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) processed = true;
        }
        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here also covers the case where the activity is killed while in the background.
        saveListState();

        // Clear the flag set by onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For dialog 2, each of the artist, album, year,
     * stream and description sections shows its heading, divider and text only when its field is
     * non-empty. For dialog 3, it starts the loader that fits the pending item: a stream query for
     * live streams, asset metadata for bundled files, and a remote fetch for everything else.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                if (descLine != null) descLine.setVisibility(View.VISIBLE);
                if (descText != null) {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    // The description box on the dialog must be at the saved scroll position.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so that it runs after the dialog's layout pass.
                        // Scrolling before layout would have no height to scroll within.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descHeading != null) descHeading.setVisibility(View.GONE);
                if (descLine != null) descLine.setVisibility(View.GONE);
                if (descText != null) descText.setVisibility(View.GONE);
            }
            return;
        } else if (id == 3) {
            final AudioItem trackItem = gettingTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.source.isLiveStream()) {
                    // A live stream whose url was recorded by onError skips the network query and
                    // goes straight to the dialog with only the title and description.
                    if (isNewHtml(trackItem.uri)) {
                        gettingTrackInfoItem = trackItem;
                        TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(StreamInfo streamInfo) {
                                showTrackInfo(trackItem, streamInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only a reply that is not a 7.html page (-1) or an HTTP error
                                // (-3) keeps the url from being queried again.
                                if (errorCode == -1 || errorCode == -3) lastHtml = url;
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = trackItem;
                    TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                        @Override
                        public void onTrackInfoLoaded(StreamInfo streamInfo) {
                            showTrackInfo(trackItem, streamInfo);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = trackItem.uri;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            // AssetManager.openFd fails with an IOException for an asset stored
                            // compressed, or for a missing file. In that case the catch block
                            // drops the progress dialog and shows a toast.
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Podcast38307.this,
                                                getString(R.string.unable_to_get_track_info, trackItem.title),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(trackItem.uri);
                    }
                }
            } else {
                // With no item to look up, for example after the item failed to restore, the
                // progress dialog is removed and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Podcast38307.this, R.string.unable_to_get_selected_track, Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Go to current track is visible only while the service is on this playlist with a current
     * index. supportInvalidateOptionsMenu, called after the service connects and after playlist
     * broadcasts, re-runs this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean showMenu = false;
            if (playlist != null && audioService != null) {
                showMenu = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.getCurrentIndex() != RecyclerView.NO_POSITION;
            }
            item.setVisible(showMenu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // Codes 1, 2 and 3 are the request types that requestStorageAndSetSound passes to
        // requestPermissions. A denial or an empty result array does nothing, and the pending
        // request is cleared afterwards in every case, including codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission has been granted, so set the sound.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission has been granted, so set the sound.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission has been granted, so set the sound.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ad refresh on return from the background happens only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves everything onCreate restores, under the same keys. The description's scroll offset is
     * read from the live scroller only while dialog 2 is showing. Otherwise the key is omitted,
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read here, before the services are bound.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        // The START action with player type 2 binds to the service without asking it to play.
        // audioBinding blocks a second bind until onStop.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intentc = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound. Android keeps a started service
            // running after unbindService in onStop, so downloads continue while the screen is
            // hidden.
            startService(intentc);
            bindService(intentc, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            // Already bound: the shared cache file is selected again and this podcast's own cache
            // file is merged into it, in the same order cacheConnection uses.
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeFile("Podcast38307_cache.dat");
        }

        if (cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev295341.app1010503.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Tears down in a fixed order. The expandable playlist is saved unless a save is already
     * running, the status task is cancelled, and the audio service is unbound. Next the cache is
     * detached from the adapter, the cache index is saved and the cache service is unbound, then
     * all four receivers are unregistered. Detaching the adapter first keeps rows from querying a
     * cache that is being released.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist to the internal file if it is expandable and not already being saved.
        if (playlistExpandable) {
            if (!Podcast38307_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheController(null);

        AudioCacheService.saveCache(this, audioCache);

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped, so the next receiver or status update looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int titleTextColor) {
        // A color value of -1 is ignored, and the previous toolbar color is kept.
        if (color != -1) this.toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Reacts to cache service broadcasts. A status change redraws every row, and a deletion toasts
     * only when the file belongs to this playlist. When the shared or this podcast's cache file
     * has loaded, a new CacheStatusTask is started and the rows redraw. Errors with a non-empty
     * message are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromId = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromId != null && fromId.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromId);
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED".equals(action)) {
                // Only if this file was on the current playlist do we give any feedback here.
                String fromId = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromId != null && fromId.length() > 0 && playlist != null) {
                    int itemPosition = playlist.indexOfUri(fromId);
                    if (itemPosition != RecyclerView.NO_POSITION) {
                        Toast.makeText(Podcast38307.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast38307_cache.dat"))) {
                    // A running status task is cancelled before the new one starts, so only the
                    // newest result redraws the list.
                    if (cacheStatusTask != null) cacheStatusTask.cancel(true);
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }

                    // Refresh the list with the now-available cache info.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to update for a cancelled download.
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast38307.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions. It receives both
     * but takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev295341.app1010503.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Runs in the background to bring cache entries in line with the files on disk and with the
     * service's playback state, one playlist item at a time. Every change goes through the cache
     * service's setters. The result is true when any entry changed, and onPostExecute then redraws
     * the list. It checks isCancelled before each item, so a replacement task or onStop can stop
     * it part way.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        public CacheStatusTask() {
        }

        @Override
        protected Boolean doInBackground(final Void... voids) {
            // A local copy, so onStop clearing the field cannot affect a running loop.
            final AudioCacheService audioCache = Podcast38307.this.audioCache;
            boolean updatedAny = false;
            if (playlist != null && audioCache != null) {
                // When storage cannot be read, stillExists is false for every entry, so each
                // available copy is marked unavailable and each downloaded entry is reset to NONE.
                boolean needCache = StorageUtils.isStorageReadable();
                boolean needDownload = StorageUtils.shouldAutoDownload();

                if (audioService != null) {
                    boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // activeItem matters only when activePlaylist is true. Otherwise the status
                    // sync block at the end of the loop never runs.
                    AudioItem activeItem = activePlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int num = playlist.size();
                    for (int index = 0; index < num && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) continue;
                        String fromUrl = audioItem.uri;
                        boolean isActive = audioItem.matches(activeItem);
                        if (audioCache.isDownloaded(fromUrl)) {
                            CacheItem cacheItem = audioCache.getCacheItem(fromUrl);
                            if (cacheItem.available) {
                                boolean stillExists = needCache && audioCache != null
                                        && cacheItem.filePath != null
                                        && cacheItem.filePath.length() > 0
                                        && new File(audioCache.getFilePath(cacheItem.filePath)).exists();
                                if (!stillExists) {
                                    // The file has been deleted, so mark it as unavailable.
                                    audioCache.setAvailable(fromUrl, false);
                                    updatedAny = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // The cache index shows the file as downloaded; check whether it is still there.
                                boolean stillExists = needCache && audioCache != null
                                        && cacheItem.filePath != null
                                        && cacheItem.filePath.length() > 0
                                        && new File(audioCache.getFilePath(cacheItem.filePath)).exists();
                                if (stillExists) {
                                    audioCache.setAvailable(fromUrl, true);
                                } else {
                                    audioCache.setStatus(fromUrl, CacheItem.CacheStatus.NONE);
                                }
                                updatedAny = true;
                            }
                            // Queued downloads start only when auto-download is allowed, and only
                            // for remote items that are not live streams.
                            if (needDownload && cacheItem.status == CacheItem.CacheStatus.QUEUED) {
                                // Start downloading items that are queued.
                                if (audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                                    audioCache.downloadFile(audioItem.uri, false);
                                }
                            } else {
                                // A PLAYING or STREAMING status left over from an earlier session
                                // becomes STOPPED when this item is not the service's current
                                // track on this playlist.
                                if (cacheItem.status == CacheItem.CacheStatus.PLAYING
                                        || cacheItem.status == CacheItem.CacheStatus.STREAMING) {
                                    // If this shows as "playing" or "streaming" but that is not true, change the status.
                                    if (!activePlaylist || !isActive) {
                                        audioCache.setStatus(fromUrl, CacheItem.CacheStatus.STOPPED);
                                        updatedAny = true;
                                    }
                                }
                            }
                        }
                        // For the service's current item, the cache status follows the service:
                        // STREAMING or PLAYING while playing, depending on isStreaming, and PAUSED
                        // while paused. A stopped service leaves the status unchanged.
                        if (activePlaylist && isActive) {
                            // Make sure the cache status reflects the state of the service.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCache.setStatus(fromUrl, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCache.setStatus(fromUrl, CacheItem.CacheStatus.PLAYING);
                                }
                                updatedAny = true;
                            } else if (audioService.isPaused()) {
                                audioCache.setStatus(fromUrl, CacheItem.CacheStatus.PAUSED);
                                updatedAny = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the on-disk checks run. Queued downloads and
                    // playback statuses are left for a later pass that has a service.
                    int num = playlist.size();
                    for (int index = 0; index < num && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) continue;
                        String fromUrl = audioItem.uri;
                        if (audioCache.isDownloaded(fromUrl)) {
                            CacheItem cacheItem = audioCache.getCacheItem(fromUrl);

                            if (cacheItem.available) {
                                boolean stillExists = needCache && audioCache != null
                                        && cacheItem.filePath != null
                                        && cacheItem.filePath.length() > 0
                                        && new File(audioCache.getFilePath(cacheItem.filePath)).exists();

                                if (!stillExists) {
                                    // The file has been deleted, so mark it as unavailable.
                                    audioCache.setAvailable(fromUrl, false);
                                    updatedAny = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // The cache index shows the file as downloaded; check whether it is still there.
                                boolean stillExists = needCache && audioCache != null
                                        && cacheItem.filePath != null
                                        && cacheItem.filePath.length() > 0
                                        && new File(audioCache.getFilePath(cacheItem.filePath)).exists();

                                if (stillExists) {
                                    audioCache.setAvailable(fromUrl, true);
                                } else {
                                    audioCache.setStatus(fromUrl, CacheItem.CacheStatus.NONE);
                                }
                                updatedAny = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updatedAny);
        }

        @Override
        protected void onCancelled() {
            // Do nothing
        }

        @Override
        protected void onPostExecute(final Boolean aBoolean) {
            // A cancelled task, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && aBoolean && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service is playing this podcast's
     * list. A state change redraws the rows, a position update moves the seek bar and time text,
     * and an error message replaces the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) return;
            if ("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED".equals(action)) {
                String playState = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED".equals(action)) {
                // Display the updated position.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.SEEK_POSITION", 0);
                    // The seek bar maximum is taken from the service's current duration on every
                    // position update, so it follows a track change without needing a separate
                    // broadcast.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(FormatUtils.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignore this here.
            } else if ("com.mivorio.dev295341.app1010503.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Defines callbacks for binding to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // On connection, a service with no playlist or an empty one receives this screen's
        // playlist. A service already on this podcast's list lends its own instance, so both share
        // one index and one state. A service on another podcast's list is left untouched. Then the
        // cache status task is restarted and any pending auto-play runs, and the menu is refreshed
        // for the go-to-current item.
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
            // Cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            // serviceReference is read through get(), so audioService may be null. The branch below
            // checks for that before using it.
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            // Connect the service to this playlist if necessary.
            if (playlist == null || audioService == null) {

            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Update this playlist to match the one associated with the service.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Refresh the cache status of the playlist items.
                if (cacheStatusTask != null) cacheStatusTask.cancel(true);
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) cacheStatusTask.execute();
                // A startup track takes priority over reloadPending. Both are cleared here so
                // updateListAdapter cannot start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            supportInvalidateOptionsMenu();

        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // Android calls this when the service's process dies, not on unbindService.
            // audioService keeps its old reference.
            audioBound = false;
        }
    };

    /**
     * Defines callbacks for binding to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On connection, the shared cache file is selected and this podcast's cache file merged
        // into it. The audio service is reactivated if it is on this playlist, and the adapter is
        // given the cache so rows can show download state. A new status task then brings the
        // entries in line with the disk.
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
            // Cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioCache = ((AudioCacheService) binder.serviceReference.get());
            cacheBound = true;

            // Merge the data from the previous cache file for this podcast.
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeFile("Podcast38307_cache.dat");

            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheController(audioCache);

            // Refresh the cache status of the playlist items.
            if (cacheStatusTask != null) cacheStatusTask.cancel(true);
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // Rows stop consulting the cache until the next connection. audioCache keeps its
            // reference until onStop clears it.
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheController(null);
        }
    };

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces the screen's playlist,
     * keeps the previous repeat mode and the shuffle mode from getPlayMode, is applied to the
     * service and is bound to the adapter. A list that could not be loaded triggers an expansion
     * instead. An ERROR_EXPANDING status stops the refresh spinner, and other error statuses are
     * ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced. Comparing after the
                // replacement would test the service against the new list rather than the one it
                // was given before.
                boolean onCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // If the service is using this playlist, load the new one into the service.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newPlaylist = Podcast38307_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Every new list keeps this screen's repeat mode and takes the shuffle mode from
                    // getPlayMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    updateListAdapter();
                    // A loaded list is written back to the file here, while an expanded one is
                    // not, because the EXPAND request already asked the manager to save after
                    // expanding.
                    savePlaylistToFile();

                    // When the service had no playlist or had this podcast's old list, it is
                    // switched to the new list outright, even where applyPlaylistToService
                    // returned early.
                    if (onCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist instead. When done, a broadcast refreshes the playlist.
                expandPlaylist();
            } else if ("com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean onCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // If the service is using this playlist, load the new one into the service.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newPlaylist = Podcast38307_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    updateListAdapter();

                    if (onCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops on every PLAYLIST_EXPANDED broadcast, including one with no
                // playlist available.
                hideRefreshProgress();
            } else if ("com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a string that is
                    // not one of its constant names.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
