/*
 * IntentService that persists one cache index. It looks up the map AudioCacheService holds under
 * the given file name, writes it to that same name in the app's private files, then broadcasts
 * BROADCAST plus SAVED or ERROR. Its static enterForeground helper, also used by
 * AudioCacheUpdater, promotes a service to the foreground during onCreate.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files;
 * reports SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST = AudioCacheLoader.PREFIX + "AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService must go to the foreground at once. */
    static void enterForeground(Service service) {
        // A notification is posted only from API 26 on. It uses the audio_cache channel id and a
        // fixed notification id, so the saver and the updater share one notification slot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            service.startForeground(R.id.audio_cache_file_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // If no map is registered under the name, there is nothing to write, and this is reported
        // as ERROR like a failed write.
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
