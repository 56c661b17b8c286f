/*
 * Holds two process-wide switches in volatile static fields that any thread may set and read.
 * Caching starts on and auto-download starts off.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

/** Whether downloads for offline play are on, and whether queued tracks are fetched by themselves. */
final class CachePreferences {
    static volatile boolean cacheEnabled = true;
    static volatile boolean autoDownloadEnabled = false;

    private CachePreferences() {
    }

    static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
