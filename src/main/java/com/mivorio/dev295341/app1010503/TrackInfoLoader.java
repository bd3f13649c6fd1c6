package com.mivorio.dev295341.app1010503;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups the list screens run for their info dialog: the SHOUTcast status
 * of a live stream (StreamInfoTask) and the tags of an asset or remote file (AssetInfoTask,
 * RemoteInfoTask). Results are delivered on the main thread.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
    /**
     * Receives stream info. Tag lookups deliver StreamInfo.empty() here, so only the item's own
     * title and description are shown.
     */
    public interface Listener {
        void onTrackInfoLoaded(StreamInfo info);

        /**
         * A failed stream lookup reports the url first: -1 when the reply is not a 7.html status
         * line, -2 on an I/O error, -3 on an HTTP error. onTrackInfoLoaded(StreamInfo.empty())
         * follows.
         */
        default void onError(String url, int errorCode) {
        }
    }

    /**
     * Receives the tags of a file; missing tags are empty strings.
     */
    public interface Callback {
        void onInfoLoaded(String title, String album, String artist, String year);
    }

    static final String[] NO_TAGS = {"", "", "", ""};

    protected final Listener listener;
    protected final Callback callback;

    protected TrackInfoLoader(Listener listener, Callback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Title, album, artist and year (or the date when no year is tagged).
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return new String[]{
                orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)),
                orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                orEmpty(year)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing is left to free.
        }
    }

    void deliverTags(String[] tags) {
        if (callback != null) {
            callback.onInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        } else if (listener != null) {
            listener.onTrackInfoLoaded(StreamInfo.empty());
        }
    }

    private static String orEmpty(String text) {
        return text != null ? text : "";
    }
}
