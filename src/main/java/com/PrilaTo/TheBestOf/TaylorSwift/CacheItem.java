/*
 * Keeps one track's cache state in volatile fields, so a value written on a download thread is
 * seen on the main thread. Each field is read and written on its own, never as a unit.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

/** What the cache knows of one track: its file, whether it is downloaded, and its status. */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by all callers, so writing to its fields would change every empty item.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public volatile boolean downloaded;
    public volatile String filePath = "";
    public volatile Status status = Status.NONE;
    /** The saved playback position, in seconds. */
    public volatile int progress;

    /** An item with nothing cached, shared by every caller. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
