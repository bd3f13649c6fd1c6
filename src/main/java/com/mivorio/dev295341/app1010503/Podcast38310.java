/*
 * Runs a podcast episode list screen: it builds or loads a playlist, shows it in a RecyclerView,
 * plays it through a bound AudioService and downloads episodes through a bound AudioCacheService.
 * onCreate either builds the playlist from four resource arrays or asks
 * Podcast38310_PlaylistManager to load it from Podcast38310_playlist.json, and a loaded result
 * arrives later as a local broadcast. onStart binds both services and registers four local
 * broadcast receivers, the connection callbacks hand the playlist to the audio service, start a
 * CacheSyncTask and consume any pending auto-play, and onStop undoes these steps. Long-pressing a
 * row builds a context menu whose group ids onContextItemSelected decodes, and background loaders
 * fill the track info dialogs 2 and 3. The playlist, audioService and cacheService fields are
 * shared state that these callbacks read and replace, and each can be null while a service is
 * unbound or a load is pending.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Podcast38310 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Static, so every instance of this screen shares it. onCreateItemContextMenu adds the two
   * download entries (groups 11 and 12) only while it is true.
   */
  private static boolean downloadEnabled = true;
  /**
   * Static helper that isParentReachable queries with the key "material".
   */
  private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
  /**
   * The list this screen shows and hands to the audio service. It is replaced outright when the
   * playlist manager broadcasts a load or an expansion, and onServiceConnected may swap it for the
   * service's own instance when the two match by isSameAs.
   */
  private Playlist playlist;
  private CacheController cacheSource;
  /**
   * Set from the binder in audioServiceConnection and cleared in onDestroy. It stays non-null
   * after onStop unbinds, so the checks against it do not show whether the binding is live.
   */
  private AudioService audioService;
  /**
   * Set from the binder in cacheServiceConnection and cleared in onStop after unbinding. Adapter
   * rows and CacheSyncTask read cache status through it.
   */
  private AudioCacheService cacheService;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it from the
   * scroll view while the dialog shows, and onPrepareDialog scrolls back to it after layout.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings back the sections of dialog 2. setTrackInfo or the loader callback fill
   * them, onPrepareDialog reads them, and they are saved and restored across recreation under
   * matching keys.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched while progress dialog 3 shows; non-null means a fetch is
   * pending. It is saved as "GettingTrackInfo", which makes onCreate treat the next creation as
   * restored.
   */
  AudioItem selectedItemTrackInfoPodcastItem;
  /**
   * Running loader for dialog 3. It is cancelled when the progress dialog is cancelled or the
   * activity is destroyed, and cleared once results are shown.
   */
  TrackInfoLoader selectedItemStreamInfoTask;
  /**
   * Uri of the last stream whose info query reported an error, so isNewBadHtml can skip querying
   * it again. volatile makes a write from another thread visible to the main thread.
   */
  volatile String lastBadHtml;
  /**
   * True while dialog 2 is meant to be on screen. The dialog's OK and cancel listeners clear it,
   * and onCreate uses it to choose a zero max age for the playlist load.
   */
  boolean showingTrackInfo;
  private int toolbarColor;
  private String statusText;
  /**
   * String resource id used by TitleResolver for share text when no item text exists; resolved
   * once in onCreate while it is still -1.
   */
  int fallbackTitleId = -1;
  /**
   * pendingRequestCode and pendingTrackIndex hold a set-as-sound request across a permission
   * prompt or the system write-settings screen. -1 means nothing is pending, and every outcome
   * path resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayMode playerType = PlayMode.STREAM;
  private Toast toast = null;
  private int lastSeekPosition = -536870913;
  private int lastDuration = -536870913;
  /**
   * audioServiceStarting is set before bindService so that onStart and playTrack do not bind a
   * second time while a bind is still pending; onStop unbinds if either flag is set and clears
   * both.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceStarting = false;
  /**
   * cacheBound and cacheStarted follow the same pattern as the audio flags: cacheStarted marks a
   * bind in progress, and onStop unbinds when either is set.
   */
  private boolean cacheBound;
  private boolean cacheStarted;
  /**
   * These three flags gate the handling of context groups 1 to 3 (ringtone, notification and alarm
   * sound) in onContextItemSelected.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  /**
   * shareEnabled gates the share entry in the row context menu and its handling; shareMenuEnabled
   * decides whether the options-menu share item is kept.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Toggled on every titleBlinker run, so successive runs alternate currentTimeView between
   * visible and invisible.
   */
  private boolean blinkVisible = false;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Built with no Looper argument, so it posts to the thread that creates the activity, the main
   * thread. Loader callbacks post here before touching dialogs or views.
   */
  private final Handler handler = new Handler();
  /**
   * Runs when the bind started in onStart or playTrack completes. It reconciles the screen's
   * playlist with the one the service already holds, restarts the cache sync and performs any
   * auto-play requested by the launching intent.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is cast to ServiceBinder and its serviceReference is read. The result can be
      // null, and the null check below skips the playlist work in that case.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      audioServiceBound = true;
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // When the service already holds a non-empty playlist, the screen adopts it only if it
          // is the same list, so both sides share one instance with the same current index and
          // state. A different non-empty list in the service is left playing untouched.
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setActive(true);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no list or an empty one, so it takes this screen's playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }
        // An AsyncTask can execute only once, so any running sync is cancelled and a fresh task is
        // created for each new service connection.
        if (cacheSyncTask != null) {
          cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute(new Void[0]);
        }
        // autoPlayTrackIndex comes from the "AutoPlayTrack" intent extra and is consumed once. For
        // example, a launch with AutoPlayTrack 3 plays track 3 when the service connects, and the
        // index resets to -1 so a reconnect does not replay it.
        if (autoPlayTrackIndex >= 0)
        {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst)
        {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      // Rebuilding the menu lets onPrepareOptionsMenu recompute whether "go to current track" is
      // visible now that the service is known.
      Podcast38310.this.supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioServiceBound = false;
    }
  };
  /**
   * Handles the cache service binding started in onStart. On connect it selects the cache files,
   * gives the adapter the controller and starts a cache sync; on disconnect it detaches the
   * adapter.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      // Selects the shared cache file and then merges this screen's own cache file into it.
      // onStart repeats the same pair when the service is already bound.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeFile("Podcast38310_cache.dat");
      // The audio service is marked active again only when it is playing this screen's list.
      if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
        audioService.setActive(true);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheController(cacheService);
      }
      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) {
        cacheSyncTask.execute(new Void[0]);
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheSource = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        // Rows stop reading cache status through the adapter once the service is gone.
        adapter.setCacheController(null);
      }
    }
  };
  /**
   * Each run swaps currentTimeView between visible and invisible using blinkVisible. It does
   * nothing until the time view has been looked up by setCurrentTime.
   */
  private BlinkScheduler titleBlinker = new BlinkScheduler(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        TextView textView;
        int visibility;
        if (blinkVisible)
        {
          textView = currentTimeView;
          visibility = View.VISIBLE;
        }
        else
        {
          textView = currentTimeView;
          visibility = View.INVISIBLE;
        }
        textView.setVisibility(visibility);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private int displayRotation = -1;
  /**
   * Copies the service position to the seek bar and time label, then schedules itself 1000 ms
   * later only while the service reports playing, so the chain ends by itself once playback stops
   * or pauses.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService != null) && (seekBar != null))
      {
        int progress = audioService.getCurrentPosition();
        // A position of -1 shows "0:00" instead of a formatted time.
        if (progress != -1)
        {
          seekBar.setProgress(progress);
          setCurrentTime(FormatUtils.formatTime(progress));
        }
        else
        {
          seekBar.setProgress(progress);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  /**
   * Track requested by the launching intent for automatic playback; -1 means none. Either
   * onServiceConnected or refreshList consumes it, whichever first has both a playlist and a
   * service.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * True when the resource arrays describe a playlist that the manager must load or expand. It
   * decides between loading via the manager and building directly, and whether onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 automatically; onCreate sets it to false, and both consumers reset it
   * after acting.
   */
  private boolean autoPlayFirst;
  private boolean configRetained;
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh spinner should run when the menu item is not there yet;
   * onCreateOptionsMenu starts it later, and it is saved across recreation.
   */
  private boolean refreshInProgress;
  /**
   * Whether the refresh menu item is kept; set when the playlist is expandable.
   */
  private boolean needRefreshAction;

  /**
   * Builds a PendingIntent that sends PLAY to AudioService for one track, with player type 2, the
   * playlist id when present, the manager prefix and a non-empty title. It also nests a service
   * PendingIntent for the manager's load intent on the JSON file. That nested intent gets a fresh
   * code from RequestCodes.next(), because PendingIntents with the same request code and an equal
   * Intent are reused by the system and extras are not part of that match. Case 11 of
   * onContextItemSelected passes the result to the cache service for play-after-download.
   */
  static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
  {
    Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_MANAGER_PREFIX", Podcast38310_PlaylistManager.getPrefix());
    if ((title != null) && (!title.isEmpty())) {
      intent.putExtra("com.mivorio.dev295341.app1010503.extra.TITLE", title);
    }
    Intent loadIntent = Podcast38310_PlaylistManager.loadIntent(context, "Podcast38310_playlist.json");
    intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /**
   * Builds share text for one item, wrapped in R.string.listening_to. For a title "Ep 1", artist
   * "A", no album and a date, it gives "Ep 1 (A, formatted date) " followed by the uri. With no
   * title it uses only the uri, and with neither title nor uri the inner text is empty.
   */
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasDate = (date != null) && (date.length() > 0);
        // The parentheses are added only when at least one of artist, album or date exists, and
        // the parts are comma-joined in that order. For example, album "B" with a date gives "(B,
        // formatted date)".
        if ((hasArtist) || (hasAlbum) || (hasDate))
        {
          String details = title + " (";
          Date parsedDate;
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasDate)
            {
              parsedDate = DateParser.parse(date);
              details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasDate)
            {
              parsedDate = DateParser.parse(date);
              details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
            }
          }
          else if (hasDate)
          {
            parsedDate = DateParser.parse(date);
            details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
          }
          title = details + ")";
        }
        // The title is non-empty on this path, so a space always separates it from the uri.
        text = (title.length() > 0 ? title + " " : title) + item.uri;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Continues a set-as-sound request once writing system settings is allowed, by checking the
   * external storage write permission. If that permission is held, request codes 1, 2 and 3 map to
   * sound types 1, 2 and 4 and the pending fields are cleared. If it is not held, the request goes
   * to the user, and the pending fields stay set for the result callback.
   */
  private void requestSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the platform asks for an explanation, the confirm dialog comes first; positive
      // requests the permission and the other paths drop the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // The pending request code is reused as the permission request code, so
            // onRequestPermissionsResult can tell the three sound types apart.
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Podcast38310.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The request code doubles as the permission request code, and the answer arrives in
      // onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // For example, request code 3 (alarm) becomes setAsSound with type 4, which getSoundTypeName
    // maps to R.string.alarm_sound.
    switch (requestCode)
    {
    case 1:
      setAsSound(trackIndex, 1);
      break;
    case 2:
      setAsSound(trackIndex, 2);
      break;
    case 3:
      setAsSound(trackIndex, 4);
      break;
    default:
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Result path for stream loaders. It clears the pending-fetch fields at once, then posts the UI
   * work to the handler: remove progress dialog 3, fill the fields from the item and stream info,
   * reset the scroll and show dialog 2.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
  {
    selectedItemStreamInfoTask = null;
    selectedItemTrackInfoPodcastItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(item, streamInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies a repeat mode to the service and the screen's playlist and persists its enum name
   * under REPEAT_MODE with a synchronous commit. A null or empty message shows no toast, as with
   * the options-menu entries. One Toast instance is reused, so quick taps replace the text instead
   * of queueing toasts.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev295341.app1010503.SoundBoardActivity", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0) && (message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Fills the track info fields for dialog 2 from an item and optional stream info. Artist, album
   * and year are set empty, so onPrepareDialog hides those sections on this path.
   */
  private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
  {
    String shoutcastText;
    // StreamInfo.empty() is compared by reference, so only that shared instance counts as empty
    // here.
    if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      // A song title is appended after a blank line. For example, item "Show" and song "Tune" give
      // "Show", the separator twice, then "Tune".
      trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
      // Five lines: online or offline status, current and unique listeners, peak, maximum and
      // bitrate.
      shoutcastText = new StringBuilder()
          .append(getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument.
   * Dismissing the dialog by back or outside touch reaches the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Resolves the cached path through the cache service and checks that the file exists. It is
   * false with no service or a null or empty path.
   */
  private boolean isCachedFilePresent(AudioCacheService cacheService, String path)
  {
    return (cacheService != null) && (path != null) && (path.length() > 0) && (new File(cacheService.getFilePath(path)).exists());
  }

  /**
   * True for a non-null url that differs from the last one that failed. While lastBadHtml is null,
   * every non-null url counts as new.
   */
  private boolean isNewBadHtml(String url)
  {
    return (url != null) && (!url.equals(lastBadHtml));
  }

  /**
   * Used when writing system settings is not allowed. After confirmation it opens the system
   * screen that manages write-settings access for this package, with request code 50.
   * onActivityResult then resumes the stored request through requestSettingsPermission.
   */
  private void handleSoundRequest(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev295341.app1010503"));
          startActivityForResult(intent, 50);
          return;
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded or expanded playlist to the audio service while keeping the service's
   * current track. Callers have already stored the new list in playlist, so the isEqualTo test
   * compares the service's list with the loaded one.
   */
  private void applyLoadedPlaylist(Playlist loadedPlaylist)
  {
    if ((audioService != null) && (loadedPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkState();
        if (!servicePlaylist.isEqualTo((Object)playlist))
        {
          // The service holds an unrelated list, so it keeps playing that list and the loaded one
          // is not given to it.
          if (!servicePlaylist.isSameAs(loadedPlaylist)) {
            return;
          }
          // The service's index is kept only if it still points at the service's current item.
          // Otherwise the item is looked up in the loaded list, first by item and then by uri. For
          // example, index 2 after reordering might become 5.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = loadedPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = loadedPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        // The loaded list takes the service's playback state so rows and menus show the real
        // state.
        loadedPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Stores the text in statusText, which is saved and restored across recreation, and finds the
   * view lazily. playTrack and onStop clear trackTitleView, so the next call looks it up again.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Marks the track current, then, when the adapter has an item at that index and the service is
   * bound, gives the service this list and sends its play action for the index. The cache
   * service's saved position for the uri is passed as SEEK_TO when it is 0 or more, so a track
   * with saved progress 90000 resumes there. If the service is not bound yet, a bind is started.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem;
    if (playlistAdapter != null) {
      audioItem = (AudioItem)playlistAdapter.getItem(trackIndex);
    } else {
      audioItem = null;
    }
    if ((audioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
      if (cacheService != null)
      {
        int progress = cacheService.getProgress(audioItem.uri);
        if (progress >= 0) {
          intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", progress);
        }
      }
      startService(intent);
      trackTitleView = null;
      if (!audioServiceBound)
      {
        audioServiceStarting = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Asks SetRingtoneService to install the track as ringtone, notification or alarm sound (types
   * 1, 2, 4). It first requires mounted external storage, a playlist, a valid index and an item.
   * Live streams are refused, and so are ringtones on a device whose phone type is 0. Each refusal
   * shows a long toast naming the sound type.
   */
  private void setAsSound(int trackIndex, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem audioItem;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        } else {
          audioItem = null;
        }
        if (audioItem != null)
        {
          if (audioItem.source.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
          // A device without telephony cannot use a ringtone
          if ((telephonyManager != null) && (telephonyManager.getPhoneType() == 0) && (soundType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Maps sound type 1, 2 or 4 to its display name. Any other value, such as request code 3 passed
   * by mistake, throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    int resId;
    if (soundType != 4)
    {
      switch (soundType)
      {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private static String analyticsEvent()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. A builder-made
   * playlist with the same storage key and modes is stored as the manager's current playlist,
   * while the four array resource ids travel in the intent. The manager is also asked to save the
   * result to the JSON file. The spinner then runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38310_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.storageKey = "Podcast38310/podcast_playlist_1010503_295341_38310";
    builder.startReason = Playlist.StartReason.MANUAL;
    builder.shuffleMode = getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.itemClassName = "com.mivorio.dev295341.app1010503.Podcast38310_Episode";
    Podcast38310_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38310_track_files);
    intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38310_track_titles);
    intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38310_track_descriptions);
    intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38310_track_types);
    intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38310_playlist.json");
    intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter on first use or pushes the current playlist and cache controller into the
   * existing one. It then scrolls to the row saved by saveListState and consumes any auto-play
   * request.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast38310));
    }
    else
    {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (playlistAdapter != null)
      {
        playlistAdapter.setPlaylist(playlist);
        if (cacheService != null) {
          playlistAdapter.setCacheController(cacheService);
        }
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int i = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(i);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrackIndex >= 0)
      {
        boolean bool = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play starts only if the service is stopped, or paused on a different list, so a
        // track already playing or paused from this list is not restarted. The request is cleared
        // either way.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool))) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else
      {
        if (!autoPlayFirst) {
          return;
        }
        boolean bool = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool))) {
          playTrack(0);
        }
      }
      autoPlayFirst = false;
    }
  }

  /**
   * Its result becomes the shuffle mode of built playlists and is reapplied to every loaded or
   * expanded one.
   */
  private Playlist.ShuffleMode getPlayOrder()
  {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null)
    {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with the
   * playlist's playback state and current index. It runs in onPause and before a refresh so
   * refreshList can scroll back.
   */
  private void saveListState()
  {
    if (layoutManager == null) {
      return;
    }
    int i = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (i == -1) {
      i = 0;
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", i);
        if (playlist != null)
        {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  private void setCurrentTime(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * True only when the bound service holds this same list. Broadcasts from the service are ignored
   * unless this holds, and prev and next use it to choose between commanding the service and
   * moving the local cursor.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Settings.System.canWrite exists from API 23. Earlier versions grant the permission at install,
   * so true is returned there.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Shows refresh progress by expanding the refresh item's action view, or records the wish in
   * refreshInProgress when the item does not exist yet.
   */
  private void startRefreshProgress()
  {
    boolean pending;
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else
    {
      // The menu item is not ready yet, start once it is
      pending = true;
    }
    refreshInProgress = pending;
  }

  /**
   * Collapses the refresh action view if present and forgets any pending start.
   */
  private void stopRefreshProgress()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshInProgress = false;
  }

  /**
   * The manager reads the playlist from its static slot, so the slot is set before the SAVE intent
   * starts. onStop calls this when the playlist is expandable and no save is already running, and
   * every load broadcast calls it too.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager.action.SAVE", null, this, Podcast38310_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38310_playlist.json");
    Podcast38310_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int position)
  {
    // RecyclerView reports -1 for a row with no position, so negative values are dropped.
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast38310_Episode.class);
    // FLAG_ACTIVITY_CLEAR_TOP brings an existing episode screen back instead of stacking a new
    // one.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    // The episode screen reads the playlist from the manager's static slot, so it is set before
    // the launch. The launch itself waits for AdManager.launch.
    Podcast38310_PlaylistManager.setCurrentPlaylist(playlist);
    AdManager.launch(this, new ActivityLauncher(this, intent));
  }

  /**
   * Builds the long-press menu for the track at position. Group ids encode the action and the item
   * id carries the track index, and onContextItemSelected decodes them. Without a cache service
   * only the header, track info and share entries are added.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // An invalid position leaves the menu empty. A remote item that is not in the cache gets
    // download and stream entries. A local or cached item gets play, pause and stop entries based
    // on the playlist's own playback state, plus delete when cached.
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (cacheService != null)
      {
        CacheItem.CacheStatus cacheStatus;
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.isLocalFile()) && (!cacheService.isInCache(audioItem.uri)))
        {
          if (downloadEnabled)
          {
            // Each status is read once into cacheStatus and compared against the excluded states.
            // Download is offered only when the item is not queued, downloading, downloaded or
            // playing.
            boolean canDownload = (cacheService != null)
                && ((cacheStatus = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED)
                && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
                && (cacheStatus != CacheItem.CacheStatus.DOWNLOADED)
                && (cacheStatus != CacheItem.CacheStatus.PLAYING);
            if (canDownload)
            {
              // "Download and play" is left out while the item streams, but plain download
              // remains.
              if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          if ((cacheService != null) && (cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }
          boolean canStream = (cacheService != null)
              && ((cacheStatus = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING)
              && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
              && (cacheStatus != CacheItem.CacheStatus.DOWNLOADED)
              && (cacheStatus != CacheItem.CacheStatus.PLAYING);
          if (canStream) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }
          // Pause and stop apply only when this list is in the service and position is its current
          // track. Rewind also appears when a non-current item has saved progress above 0.
          boolean isCurrent = (audioService != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
          if ((isCurrent) && (audioService.isPlaying())) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          if ((isCurrent) && ((audioService.isPlaying()) || (audioService.isPaused())))
          {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (cacheService.getProgress(audioItem.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          boolean isCurrent = (audioService != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
          AudioService.PlaybackState playbackState = playlist.playbackState;
          // Play is offered for every track except the current one when it is already playing.
          if ((!isCurrent) || (playbackState != AudioService.PlaybackState.Playing)) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrent)
          {
            if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (playbackState != AudioService.PlaybackState.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (cacheService.getProgress(audioItem.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          if ((audioItem != null) && (cacheService.isInCache(audioItem.uri))) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      menu.add(6, position, 0, R.string.track_info_dialog_title);
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast38310_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 belongs to the write-settings screen opened by handleSoundRequest. If access
   * is now granted and a request is stored, it continues with the storage permission step;
   * otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          requestSettingsPermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches the player buttons by view id. Play, pause and stop require a bound service. Prev
   * and next move the local cursor and redraw rows when the service is not playing this list.
   * Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int i = view.getId();
    if (i == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // The current index is sent, or 0 when there is no playlist.
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
        startService(intent);
        analyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Play", "Podcast38310");
      }
    }
    else if (i == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (i == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (i == R.id.prev)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.indicator_shuffle)
    {
      if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
      }
      else
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        getString(R.string.audio_shuffle_is_off);
      }
    }
    else if (i == R.id.indicator_repeat)
    {
      // With no playlist, OFF is assumed, so the first tap turns on ONE_TRACK.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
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

  /**
   * Decodes a context menu choice: the group id selects the action and the item id is the track
   * index. An item id of -1 and unknown groups go to the superclass. Cases 11, 14 and 15 break out
   * to the shared Play analytics event at the end, and every other case returns directly.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    AudioItem audioItem;
    Intent intent;
    // Groups mirror onCreateItemContextMenu: 4 share, 6 track info, 11 download and play, 12 download, 13
    // cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. Groups 1 to 3 set a
    // ringtone, notification or alarm sound.
    switch (groupId)
    {
    case 1:
      if (ringtoneEnabled)
      {
        // When settings can be written, the request goes on to the storage permission step.
        // Otherwise the user is sent to the system write-settings screen first, with the request
        // kept pending.
        if (canWriteSettings()) {
          requestSettingsPermission(1, itemId);
        } else {
          handleSoundRequest(1, itemId);
        }
      }
      return true;
    case 2:
      if (notificationSoundEnabled)
      {
        if (canWriteSettings()) {
          requestSettingsPermission(2, itemId);
        } else {
          handleSoundRequest(2, itemId);
        }
      }
      return true;
    case 3:
      if (alarmSoundEnabled)
      {
        if (canWriteSettings()) {
          requestSettingsPermission(3, itemId);
        } else {
          handleSoundRequest(3, itemId);
        }
      }
      return true;
    case 4:
      if (shareEnabled)
      {
        intent = null;
        if (playlist != null)
        {
          audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            String text = describeItem(audioItem);
            // An empty description falls back to the screen title via TitleResolver.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, TitleResolver.getTitle(this, fallbackTitleId)) : text;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      return true;
    case 6:
      if (playlist != null)
      {
        audioItem = playlist.getItem(itemId);
        if (audioItem != null)
        {
          // The menu opens only the progress dialog 3 here; onPrepareDialog then picks the loader
          // for the item's kind.
          audioItem.source.isLiveStream();
          selectedItemTrackInfoPodcastItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    case 11:
      if (playlist != null)
      {
        audioItem = playlist.getItem(itemId);
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.source.isLiveStream()))
        {
          // A fresh request code keeps this play PendingIntent from replacing one built earlier
          // for another track.
          int requestCode = RequestCodes.next();
          PendingIntent pendingIntent = buildPlayIntent(this, playlist, itemId, audioItem.title, requestCode);
          if (pendingIntent != null)
          {
            // A bound service starts the download directly. Otherwise a DOWNLOAD intent starts the
            // cache service with AUTOPLAY true and the play PendingIntent attached.
            if (cacheService != null)
            {
              cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
              break;
            }
            intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", true);
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(intent);
            break;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      return true;
    case 12:
      if (playlist != null)
      {
        audioItem = playlist.getItem(itemId);
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.source.isLiveStream()))
        {
          if (cacheService != null)
          {
            cacheService.downloadFile(audioItem.uri, false);
            return true;
          }
          intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", audioItem.uri);
          intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
          startService(intent);
          return true;
        }
      }
      return true;
    case 13:
      if ((playlist != null) && (cacheService != null))
      {
        audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          cacheService.cancelDownload(audioItem.uri);
        }
      }
      return true;
    case 14:
    case 15:
      playTrack(itemId);
      break;
    case 16:
      if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.playerType = 2;
        audioService.setActive(true);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      return true;
    case 17:
      if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.playerType = 2;
        audioService.setActive(true);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      return true;
    case 18:
      if ((audioService != null) && (playlist != null))
      {
        boolean rewound = false;
        // The current track of this list in the service is sought to 0 and its saved progress
        // zeroed. For any other track only the saved progress is zeroed, so playTrack later sends
        // SEEK_TO 0. Rows are redrawn only when one of these happened.
        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.playerType = 2;
          audioService.setActive(true);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.updateProgress(playlist.getUri(itemId), 0);
          }
          rewound = true;
        }
        else if (cacheService != null)
        {
          cacheService.updateProgress(playlist.getUri(itemId), 0);
          rewound = true;
        }
        if (rewound)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    case 19:
      if (playlist != null)
      {
        audioItem = playlist.getItem(itemId);
        if (audioItem != null)
        {
          if (cacheService != null)
          {
            cacheService.deleteFile(audioItem.uri);
            return true;
          }
          intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", audioItem.uri);
          startService(intent);
          return true;
        }
      }
      return true;
    default:
      return super.onContextItemSelected(item);
    }
    // Reached only through the breaks in cases 11, 14 and 15.
    analyticsEvent();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Podcast", "Play", "Podcast38310");
    return true;
  }

  /**
   * Sets up the list view and restores dialog, title and refresh state from a saved bundle. It
   * reads the auto-play request, then obtains the playlist: from the manager's load when the
   * arrays are expandable, or built directly from the resource arrays otherwise. If the manager is
   * already loading, nothing new is requested and only the flags and spinner are restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast38310_activity_title);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (fallbackTitleId == -1) {
      fallbackTitleId = TitleResolver.getTitleId(this);
    }
    boolean restored;
    if (savedInstanceState != null)
    {
      // restored becomes true when dialog 2 was showing or a fetch for dialog 3 was pending.
      restored = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restored;
      // The key "LastBad7Html" must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      selectedItemTrackInfoPodcastItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (selectedItemTrackInfoPodcastItem != null) {
        restored = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restored = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;
    if (!Podcast38310_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38310_track_types, R.array.Podcast38310_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // A fresh start allows a cached playlist up to 86400000 ms (one day) old. A restore, or a
        // dialog showing, passes 0 instead.
        long maxAge = (!showingTrackInfo) && (!restored) ? 86400000L : 0L;
        Intent loadIntent = new Intent("com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager.action.LOAD", null, this, Podcast38310_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38310_playlist.json");
        loadIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Podcast38310/podcast_playlist_1010503_295341_38310";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast38310_track_files, R.array.Podcast38310_track_titles, R.array.Podcast38310_track_descriptions, R.array.Podcast38310_track_types);
        resourceBuilder.startReason = Playlist.StartReason.MANUAL;
        resourceBuilder.shuffleMode = getPlayOrder();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.itemClassName = "com.mivorio.dev295341.app1010503.Podcast38310_Episode";
        playlist = resourceBuilder.build();
        // A directly built playlist is ready at once, so the list fills now and no load broadcast
        // is awaited.
        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // After recreation these flags came from the bundle; only a fresh start computes them
        // while a load is in progress.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38310_track_types, R.array.Podcast38310_track_files);
      }
      if (Podcast38310_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    setVolumeControlStream(3);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Dialog 2 is the track info dialog; its inflated view is kept in trackInfoView for
   * onPrepareDialog, and closing it clears showingTrackInfo. Dialog 3 is an indeterminate progress
   * dialog; cancelling it cancels the loader and removes the dialog, so the next showDialog(3)
   * builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (selectedItemStreamInfoTask != null)
          {
            selectedItemStreamInfoTask.cancel(true);
            selectedItemStreamInfoTask = null;
            selectedItemTrackInfoPodcastItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * Keeps the share item as an action with an icon, or removes it. The refresh item is kept only
   * when the playlist is expandable, and a spinner requested before the item existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuEnabled)
    {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null)
      {
        menuItem.setShowAsAction(2);
        if (menuItem != null)
        {
          menuItem.setShowAsAction(2);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        startRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a pending info loader so its result is not delivered to a destroyed activity, and
   * drops the service reference.
   */
  @Override
  protected void onDestroy()
  {
    if (selectedItemStreamInfoTask != null)
    {
      selectedItemStreamInfoTask.cancel(true);
      selectedItemStreamInfoTask = null;
    }
    selectedItemTrackInfoPodcastItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the options menu. "Go to current track" opens the episode screen only when the service
   * plays this list with a current index. Refresh saves the scroll position, then expands the
   * playlist. The repeat items change the mode without a toast. Share builds the same kind of text
   * as the row share.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      if ((playlist != null) && (audioService != null))
      {
        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        if ((isCurrentPlaylist) && (currentIndex != -1))
        {
          intent = new Intent(this, Podcast38310_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentIndex);
          Podcast38310_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
          return true;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      return true;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      return true;
    case R.id.refresh:
      saveListState();
      expandPlaylist();
      analyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast", "Refresh", "Podcast38310");
      return true;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        return true;
      }
      // Without a playlist the repeat items fall through to the superclass.
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        return true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        return true;
      }
      break;
    case R.id.share:
      String text = "";
      if ((audioService != null) && (audioService.hasCurrentTrack()))
      {
        String nowPlaying = audioService.getNowPlayingText();
        // Now-playing text equal to R.string.no_track counts as no text, so only the uri is
        // shared.
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null)
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = describeItem(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, TitleResolver.getTitle(this, fallbackTitleId)) : text;
      intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      return true;
    case R.id.shuffle_mode_off:
      Playlist.ShuffleMode sequentialMode = Playlist.ShuffleMode.SEQUENTIAL;
      break;
    case R.id.shuffle_mode_on:
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      return true;
    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    saveListState();
    configRetained = false;
  }

  /**
   * Fills dialog 2 or starts the fetch for dialog 3 each time one is shown. For dialog 2, each of
   * the five sections (title aside) shows its heading, divider line and text only when its string
   * is non-empty, and is set to GONE otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or null title shows R.string.track_has_no_title.
          titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text has been laid out; scrolling
            // earlier would be clamped to the old content height.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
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
        return;
      }
    }
    else if (id == 3)
    {
      // Dialog 3 shows progress while track details are fetched for the selected item, and the
      // task is chosen by item kind. Streams use StreamInfoTask, assets use AssetInfoTask and
      // anything else uses RemoteInfoTask. A null item, as after a restore with nothing pending, just
      // removes the progress dialog.
      final AudioItem audioItem = selectedItemTrackInfoPodcastItem;
      if (audioItem != null)
      {
        if (audioItem.source.isLiveStream())
        {
          // A stream whose uri last produced bad HTML is not queried again, and its dialog opens
          // with empty stream info. onError records the uri for this check.
          if (isNewBadHtml(audioItem.uri))
          {
            selectedItemTrackInfoPodcastItem = audioItem;
            TrackInfoLoader.Listener streamListener = new TrackInfoLoader.Listener()
            {
              @Override
              public void onTrackInfoLoaded(StreamInfo streamInfo)
              {
                showTrackInfo(audioItem, streamInfo);
              }

              @Override
              public void onError(String url, int errorCode)
              {
                lastBadHtml = audioItem.uri;
              }
            };
            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
            selectedItemStreamInfoTask = streamTask;
            streamTask.execute(new String[] { audioItem.uri });
            return;
          }
          showTrackInfo(audioItem, StreamInfo.empty());
          return;
        }
        // Non-stream items use a callback that posts to the handler. It clears the fetch state,
        // removes progress dialog 3, fills every field and shows dialog 2.
        selectedItemTrackInfoPodcastItem = audioItem;
        TrackInfoLoader.Callback trackListener = new TrackInfoLoader.Callback()
        {
          @Override
          public void onInfoLoaded(final String title, final String album, final String artist, final String year)
          {
            handler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                selectedItemStreamInfoTask = null;
                selectedItemTrackInfoPodcastItem = null;
                removeDialog(3);
                trackInfoTitle = title;
                trackInfoAlbum = album;
                trackInfoArtist = artist;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            });
          }
        };
        if (audioItem.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(trackListener);
          selectedItemStreamInfoTask = assetTask;
          try
          {
            String uri = audioItem.uri;
            String folder = playlist.folder;
            // An asset path is taken relative to the playlist folder when one is set. For example,
            // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, dialog 2 still appears, holding only the item's own
            // title and description.
            e.printStackTrace();
            selectedItemStreamInfoTask = null;
            selectedItemTrackInfoPodcastItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  setTrackInfo(audioItem, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask urlTask = new RemoteInfoTask(trackListener);
        selectedItemStreamInfoTask = urlTask;
        urlTask.execute(new String[] { audioItem.uri });
        return;
      }
      // With no item pending, only the progress dialog is removed, posted so the removal happens
      // after the dialog finishes preparing.
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * "Go to current track" is visible only when the bound service plays this list and the list has
   * a current index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    if (menuItem != null)
    {
      boolean bool = false;
      if ((playlist != null) && (audioService != null))
      {
        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        int i = playlist.getCurrentIndex();
        if ((isCurrentPlaylist) && (i != -1)) {
          bool = true;
        }
      }
      menuItem.setVisible(bool);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 become sound types 1, 2 and 4 for the stored track, only if the
    // first result is a grant. An empty results array, as when the request is interrupted, sets
    // nothing. The pending fields are cleared after every code, including those passed to the
    // superclass.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingTrackIndex, 1);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingTrackIndex, 2);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingTrackIndex, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is in progress; onPause clears it.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves dialog, fetch, title and refresh state under the keys onCreate reads. The scroll offset
   * is captured only while dialog 2 shows, and onCreate defaults it to 0 when absent.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (selectedItemTrackInfoPodcastItem != null) {
      outState.putParcelable("GettingTrackInfo", selectedItemTrackInfoPodcastItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // The default play mode is read from preferences on every start.
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    Intent intent;
    // The audio service is bound without startService, so BIND_AUTO_CREATE creates it for the
    // binding. The cache service is both started and bound, which keeps it alive after unbinding
    // until it stops itself.
    if ((!audioServiceBound) && (!audioServiceStarting))
    {
      audioServiceStarting = true;
      intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if ((!cacheBound) && (!cacheStarted))
    {
      cacheStarted = true;
      intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if ((cacheBound) && (cacheService != null))
    {
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeFile("Podcast38310_cache.dat");
    }
    IntentFilter filter;
    // Each receiver is registered only when its field is null. onStop unregisters it and nulls the
    // field, so one start and stop cycle registers each receiver once.
    if (cacheReceiver == null)
    {
      filter = new IntentFilter("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }
    if (audioServiceReceiver == null)
    {
      filter = new IntentFilter("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev295341.app1010503.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      filter = new IntentFilter("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev295341.app1010503.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      filter = new IntentFilter("com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  /**
   * Tears down in this order: save the expandable playlist, cancel the cache sync, unbind the
   * audio service, detach the adapter's cache controller, save the cache, then unbind the cache
   * service. Receivers are unregistered and cached views dropped so the next start looks them up
   * again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Podcast38310_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if ((audioServiceBound) || (audioServiceStarting))
    {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceStarting = false;
    }
    // The adapter drops the controller before cacheService is nulled, so no row reads cache status
    // from a service that is being unbound.
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (playlistAdapter != null) {
      playlistAdapter.setCacheController(null);
    }
    AudioCacheService.saveCache(this, cacheService);
    if ((cacheBound) || (cacheStarted))
    {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheStarted = false;
      cacheService = null;
    }
    if (cacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    // A color of -1 is ignored and the previous toolbar color is kept.
    if (color != -1) {
      toolbarColor = color;
    }
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev295341.app1010503.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the playlist manager's results. LOADED and EXPANDED replace the screen's playlist
   * with the manager's, keep this screen's repeat mode, reconcile it with the service and refresh
   * the list. NOT_LOADED falls back to expanding from the resource arrays. ERROR with
   * ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean syncService = false;
      if ("com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The service sync decision is taken before playlist is replaced, since it compares the
        // service's list with the old one; it holds when the service has no list or the same one.
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
          syncService = true;
        }
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlayOrder();
        Playlist loadedPlaylist = Podcast38310_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          // Repeat keeps this screen's mode and shuffle is set to the configured order on every
          // load, whatever the saved file held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyLoadedPlaylist(playlist);
          refreshList();
          // A loaded list is saved again at once; the expanded path below skips this because the
          // expand request already asked the manager to save.
          savePlaylist();
          if (syncService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          Podcast38310.this.supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
          syncService = true;
        }
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlayOrder();
        Playlist expandedPlaylist = Podcast38310_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyLoadedPlaylist(playlist);
          refreshList();
          if (syncService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          Podcast38310.this.supportInvalidateOptionsMenu();
        }
        stopRefreshProgress();
        return;
      }
      if ((!"com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // Enum.valueOf throws IllegalArgumentException for a status name that is not a
          // PlaylistStatus constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshProgress();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  /**
   * Reacts to cache service broadcasts. STATUS_CHANGE redraws rows. DELETED toasts only for a uri
   * in this playlist. LOADED of either cache file restarts the sync and redraws. ERROR toasts a
   * non-empty message.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ((!"com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED".equals(action)) && (!"com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED".equals(action))
        {
          String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOfUri(uri) != -1)) {
            Toast.makeText(Podcast38310.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
          return;
        }
        if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED".equals(action))
        {
          String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILENAME");
          // Only the two files this screen selected and merged are of interest; loads of other
          // cache files are ignored.
          if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast38310_cache.dat"))))
          {
            if (cacheSyncTask != null) {
              cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
              cacheSyncTask.execute(new Void[0]);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          return;
        }
        if ((!"com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED".equals(action)) && ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR".equals(action)))
        {
          String message = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
          if ((message != null) && (message.length() > 0)) {
            Toast.makeText(Podcast38310.this, message, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }
      String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
        playlist.indexOfUri(uri);
      }
    }
  }

  /**
   * Reacts to audio service broadcasts, but only while the service plays this list. STATE_CHANGED
   * redraws rows, POSITION_CHANGED updates the seek bar and time label, and ERROR shows its
   * message in the title view.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATE");
        intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar == null) {
          seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.SEEK_POSITION", 0);
          // The maximum is refreshed from the service's duration on each update, so switching
          // tracks rescales the bar.
          seekBar.setMax(audioService.getDuration());
          seekBar.setProgress(position);
          setCurrentTime(FormatUtils.formatTime(position));
        }
        return;
      }
      if ("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        return;
      }
      if ((!"com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev295341.app1010503.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Background pass that reconciles cache records with files on storage and with the service's
   * current track. It returns whether anything changed, and onPostExecute then redraws the rows.
   * Each loop checks isCancelled per item, so cancel(true) from a new connection or onStop ends it
   * early.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    public CacheSyncTask() {}

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      // Reads the field once into a local, so the whole pass uses one reference even if onStop
      // clears the field meanwhile.
      AudioCacheService cacheService = Podcast38310.this.cacheService;
      if ((playlist != null) && (cacheService != null))
      {
        boolean storageReadable = StorageUtils.isStorageReadable();
        boolean canDownload = StorageUtils.shouldAutoDownload();
        if (audioService != null)
        {
          boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // When the service plays another list, the placeholder from AudioItem.empty() stands in
          // for its current item.
          AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrentItem = audioItem.matches(currentItem);
              if (cacheService.isDownloaded(uri))
              {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.available)
                {
                  // A record marked available loses that mark when storage is unreadable or its
                  // file is gone.
                  if (!((storageReadable) && (isCachedFilePresent(cacheService, cacheItem.filePath))))
                  {
                    cacheService.setAvailable(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  if ((storageReadable) && (isCachedFilePresent(cacheService, cacheItem.filePath))) {
                    cacheService.setAvailable(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                // The status comes from the cacheItem read before the updates above. A queued item
                // is downloaded when auto-download is allowed and it is a remote non-stream item.
                // A playing or streaming item that is no longer the service's current track
                // becomes STOPPED.
                CacheItem.CacheStatus status = cacheItem.status;
                if ((canDownload) && (status == CacheItem.CacheStatus.QUEUED))
                {
                  if ((audioItem.isRemote()) && (!audioItem.source.isLiveStream())) {
                    cacheService.downloadFile(audioItem.uri, false);
                  }
                }
                else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
                {
                  cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // The service's current item takes STREAMING, PLAYING or PAUSED from the service's
              // state. It is marked changed each time, so a sync during playback always redraws.
              if ((isCurrentPlaylist) && (isCurrentItem))
              {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming()) {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                  }
                  changed = true;
                }
                else if (audioService.isPaused())
                {
                  cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without an audio service only file availability is reconciled; continue skips records
          // that need no update, so they do not mark a change.
          int count = playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (cacheService.isDownloaded(uri))
              {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.available)
                {
                  if ((storageReadable) && (isCachedFilePresent(cacheService, cacheItem.filePath))) {
                    continue;
                  }
                  cacheService.setAvailable(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if ((storageReadable) && (isCachedFilePresent(cacheService, cacheItem.filePath))) {
                    cacheService.setAvailable(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (playlist != null)
      {
        AudioCacheService service = cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      // Rows are redrawn only for a finished, uncancelled pass that changed something.
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (recyclerView != null))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
