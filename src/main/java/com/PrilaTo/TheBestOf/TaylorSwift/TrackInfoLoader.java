/*
 * Base type for background lookups run as AsyncTasks with no progress values. It also holds the
 * callback through which a stream's statistics and a lookup's status code reach the caller.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.os.AsyncTask;

/** A background lookup of a track's info; a cancelled lookup reports nothing. */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Hears the result of a stream's statistics lookup. */
    public interface LoadCallback {
        void onTrackLoaded(StreamInfo info);

        /** The stream's address and the lookup's code: -1 unreachable, -3 unreadable. */
        void onLoadStatus(String url, int code);
    }
}
