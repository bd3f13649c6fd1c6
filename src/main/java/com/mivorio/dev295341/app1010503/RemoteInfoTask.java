/*
 * Reads a remote file's tags off the main thread with MediaMetadataRetriever; onPostExecute hands
 * them to the Callback, or StreamInfo.empty() to the Listener when there is no Callback.
 */
package com.mivorio.dev295341.app1010503;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file through MediaMetadataRetriever.
 */
public class RemoteInfoTask extends TrackInfoLoader<String, String[]> {
    public RemoteInfoTask(Listener listener) {
        super(listener, null);
    }

    public RemoteInfoTask(Callback callback) {
        super(null, callback);
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that fails to open or read yields four empty tags, and the finally block
            // still releases the retriever.
            return NO_TAGS;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(tags);
    }
}
