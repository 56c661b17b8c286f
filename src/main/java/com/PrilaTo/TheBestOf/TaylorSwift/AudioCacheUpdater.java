/*
 * IntentService that marks one track as downloaded in a named cache index, writes that index back
 * to the app's files and broadcasts BROADCAST plus SAVED or ERROR. It works on the map
 * AudioCacheService already holds for that name, or else on the file read from disk, or else on a
 * fresh map. The same record gets its path, downloaded flag and status before the write.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH) and saves that file; reports SAVED or ERROR with the
 * request's extras, so an autoplay request still reaches AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {
    static final String PREFIX = AudioCacheLoader.PREFIX;
    static final String BROADCAST = PREFIX + "AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) return;
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            File file = getFileStreamPath(filename);
            // A registered map is changed in place, so the change shows in memory as well as on
            // disk. With no map and no file, a new map holding just this track is written.
            if (map == null) map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            // setStatus also notifies the map's statusListener when one is set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied onto the result, so the receiver gets back the
        // same filename, key, path and any other extra that was sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
