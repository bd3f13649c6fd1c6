/*
 * Runs each request on the IntentService worker thread: it reads the item, folder and type extras,
 * copies the audio into the public directory for that type, inserts a media-store row flagged for
 * the type and makes that row the default sound. A null intent, an item without a uri, a folder
 * that can't be made and a caught copy or resolver failure all leave done false. Each handled
 * intent then ends in a local broadcast, RINGTONE_SET when setSound returned true and ERROR
 * otherwise.
 */
package com.mivorio.dev295341.app1010503;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio to the public folder of a ringtone type (Ringtones, Notifications or
 * Alarms), registers the copy with the media store and makes it the default sound of that type.
 * The outcome goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev295341.app1010503.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev295341.app1010503.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.mivorio.dev295341.app1010503.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type extra falls back to TYPE_RINGTONE.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // Without a non-empty uri nothing is copied and done stays false, so ERROR is
            // broadcast.
            if (item != null && item.uri != null && item.uri.length() > 0) {
                try {
                    done = setSound(item, folder, type);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Unable to set the sound", e);
                }
            }
        }
        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // With this category on the intent, a receiver matches only if its IntentFilter lists
        // CATEGORY_DEFAULT, since every category of an intent must appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // A folder that is missing and can't be created returns false, which becomes an ERROR
        // broadcast.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null ? name : "sound");
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8 KB chunks until read returns -1; the nested finally blocks close the
                // output, then the input, even when the copy throws.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        ContentValues values = new ContentValues();
        // The DATA path ties the row to the copied file; the title falls back to the file name
        // when the item has none.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        // Only the flag that equals type is set true, and IS_MUSIC is false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // When insert gives no row uri, the default falls back to a file uri of the copy.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri != null ? uri : Uri.fromFile(file));
        return true;
    }

    /**
     * Assets are read from the playlist's audio folder, local files from their path, and anything
     * else from its url.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder opens the uri itself as the asset path; folder "audio" with
            // uri "a.mp3" opens "audio/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        // An item that is neither an asset nor a local file is read from its url; a malformed url
        // throws MalformedURLException, which is an IOException.
        return new URL(item.uri).openStream();
    }

    /**
     * Any type other than notification or alarm maps to the Ringtones folder.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
