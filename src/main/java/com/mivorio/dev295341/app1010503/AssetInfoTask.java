/*
 * Reads the metadata tags of a bundled asset on the background thread and hands them back, on
 * completion, through whichever of the listener or the callback was given. The asset descriptor's
 * file, offset and length feed a MediaMetadataRetriever.
 */
package com.mivorio.dev295341.app1010503;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through MediaMetadataRetriever. The descriptor is closed
 * afterwards.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, String[]> {
    public AssetInfoTask(Listener listener) {
        super(listener, null);
    }

    public AssetInfoTask(Callback callback) {
        super(null, callback);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return NO_TAGS;
        } finally {
            // The finally block runs on success and on failure, so the retriever and the
            // descriptor are both released either way.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(tags);
    }
}
