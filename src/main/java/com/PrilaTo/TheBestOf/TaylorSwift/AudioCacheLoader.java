/*
 * IntentService that loads one cache index file on its worker thread and announces the outcome
 * with a local broadcast. The broadcast's action is BROADCAST plus the result word, so listeners
 * choose outcomes by action. Because the intent carries the default category, a receiver's filter
 * must declare that category too.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files and registers its map with AudioCacheService under
 * the file's name; reports LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String PREFIX = "com.PrilaTo.TheBestOf.TaylorSwift.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";
    static final String BROADCAST = PREFIX + "AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A missing extra and a missing file both report FILE_NOT_FOUND.
        File file = filename != null ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only after a complete read; a malformed file registers
                // nothing and reports ERROR.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is passed through unchanged, or false when absent, for the receiver to
        // act on.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
