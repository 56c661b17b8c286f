/*
 * Runs the request on the background thread and reports a status there, then hands the statistics
 * to the callback after it ends. The page address is resolved against the stream's host, so the
 * stream's path is dropped. A connection failure returns null, and onPostExecute turns that into
 * StreamInfo.empty().
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from its server's 7.html page. Tells the callback the
 * stream's address with -1 when the server can't be reached, -3 when the page can't be read, or
 * the HTTP code; then, unless cancelled, the statistics (StreamInfo.empty() on failure).
 */
public class RemoteMetadataTask extends TrackInfoLoader<String, StreamInfo> {
    /**
     * Applies to both connecting and reading, so a silent server ends the task after at most about
     * ten seconds per step.
     */
    static final int TIMEOUT_MILLIS = 10000;

    private final LoadCallback callback;

    public RemoteMetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        String uri = uris[0];
        HttpURLConnection connection;
        int code;
        try {
            URL stream = new URL(uri);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Stream servers send their statistics to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Opening the connection and reading the status both happen here, so any network
            // failure up to now reports -1.
            code = connection.getResponseCode();
        } catch (IOException e) {
            callback.onLoadStatus(uri, -1);
            return null;
        }
        // Stays null for a non-OK reply or an unreadable page.
        StreamInfo info = null;
        if (code == HttpURLConnection.HTTP_OK) {
            try (InputStream in = connection.getInputStream()) {
                info = StreamInfo.parse(Playlist.readAll(in));
            } catch (IOException e) {
                info = null;
            }
        }
        connection.disconnect();
        // The status is the HTTP code only when statistics were parsed; every other outcome after
        // connecting reports -3.
        callback.onLoadStatus(uri, info != null ? code : -3);
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onTrackLoaded(info != null ? info : StreamInfo.empty());
    }
}
