/*
 * doInBackground opens one URI with MediaMetadataRetriever and reads three tags. onPostExecute
 * hands the result, or null, to the callback. readTags and release are package-visible static
 * helpers that other code can use without running a task.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads artist, album and year from the tags of a file or a URL; null when it has none. */
public class FileMetadataTask extends TrackInfoLoader<String, TrackInfo> {
    private final InfoCallback callback;

    public FileMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].contains("://") && !uris[0].startsWith("file:"))
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            else
                retriever.setDataSource(uris[0].replaceFirst("^file://", ""));
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened or read ends with null, the same result as a file
            // with no tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Any one tag is enough; the missing ones stay null in the TrackInfo.
        if (artist == null && album == null && year == null) return null;
        return new TrackInfo(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        // Every failure is swallowed, so a failed release inside the finally cannot replace the
        // task's result.
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
