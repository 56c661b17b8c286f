/*
 * Gets one call per FileMetadataTask, in that task's onPostExecute.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

/** Hears the tags read from a track's file, null when it has none. */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
