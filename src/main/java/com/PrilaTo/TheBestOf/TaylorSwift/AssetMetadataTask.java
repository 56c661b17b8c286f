/*
 * Background task that opens an asset's descriptor region with MediaMetadataRetriever and reads
 * its tags through FileMetadataTask.readTags. It hands the result to the callback in
 * onPostExecute. The task owns the descriptor and closes it whether reading succeeds or fails.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads artist, album and year from an asset's tags; null when it has none. */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    public AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of a larger file, so the start offset and length are passed
            // along with the descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return FileMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A retriever error yields null, which the callback receives like any other result.
            return null;
        } finally {
            FileMetadataTask.release(retriever);
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
