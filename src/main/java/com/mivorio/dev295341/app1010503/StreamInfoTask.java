/*
 * Off the main thread, builds the status url from the stream url, fetches it with 15-second
 * timeouts and parses the body with StreamInfo.parse. On failure it stores one of three negative
 * codes in errorCode and returns null. onPostExecute then calls onError with the url and that code
 * and delivers StreamInfo.empty(), or it delivers the parsed info directly.
 */
package com.mivorio.dev295341.app1010503;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page (/7.html on the stream's host and port) of a live stream:
 * "current,status,peak,max,unique,bitrate,song title" inside the page body.
 */
public class StreamInfoTask extends TrackInfoLoader<String, StreamInfo> {
    /**
     * The values match the codes described on TrackInfoLoader.Listener.onError.
     */
    private static final int NOT_A_STATUS_PAGE = -1;
    private static final int IO_ERROR = -2;
    private static final int HTTP_ERROR = -3;

    private String url;
    /**
     * Written on the worker thread and read in onPostExecute; it means something only when the
     * result is null.
     */
    private int errorCode;

    public StreamInfoTask(Listener listener) {
        super(listener, null);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // A v1 server answers other clients with the audio stream instead of the status page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any reply code other than 200 counts as HTTP_ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = HTTP_ERROR;
                return null;
            }
            StreamInfo info = StreamInfo.parse(read(connection.getInputStream()));
            if (info == null) {
                errorCode = NOT_A_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            errorCode = IO_ERROR;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Without a listener the result is dropped.
        if (listener == null) {
            return;
        }
        if (info == null) {
            listener.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        listener.onTrackInfoLoaded(info);
    }

    /**
     * A status page is one short line, so at most 8 KB are read.
     */
    private static String read(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            // The length check comes before each read, so the text can exceed 8192 chars by up to
            // one 1024-char buffer.
            while (text.length() < 8192 && (count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }
}
