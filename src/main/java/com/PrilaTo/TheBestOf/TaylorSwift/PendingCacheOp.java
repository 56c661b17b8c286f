/*
 * Status changes are keyed by a string, the same key that is passed to the Listener.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

/** Something that changes the status of a cached track, and hears of such changes. */
public interface PendingCacheOp {
    void setStatus(String key, CacheItem.Status status);

    interface Listener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
