package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the active AudioCacheMap, starts the downloader, loader, saver and updater
 * services and relays their local broadcasts as AudioCache.broadcast events. It stays in the
 * foreground while activeDownloads is above zero.
 */
public class AudioCacheService extends Service implements PendingCacheOp {
    /**
     * Shared by all instances and keyed by cache file name; created lazily by putCacheMap, so it
     * stays null until the first put.
     */
    private static Map<String, AudioCacheMap> caches;
    LocalBroadcastManager broadcastManager;
    // number of downloads keeping the service in the foreground
    private int activeDownloads;
    /**
     * Stamped by itemStatusListener and by handled loads; compared with lastSaveTime to decide
     * whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for pendingSaveFile, to the time that save started.
     */
    private long lastSaveTime;
    // when the running save started: changes after it may be missing from the file
    private long saveStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, "" when none; loadFile ignores a second request for the same
     * name.
     */
    private String loadingFile;
    private NotificationManager notificationManager;
    /**
     * Null whenever empty; every removal below resets it to null once the set empties, and
     * isQueued treats null as empty.
     */
    private Set<String> queuedUrls;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * "" until the first setCurrentFile or switchCache.
     */
    private String currentFileName = "";
    /**
     * Name of the save in progress, "" when none; startSaver drops a new save for the same name
     * until this is cleared.
     */
    private String pendingSaveFile;
    // cache file to load once the running save has finished
    private String pendingFileName = "";
    private NotificationCompat.Builder notificationBuilder;
    private PendingCacheOp.Listener statusListener;
    /**
     * Turns delete results of the map into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.Listener cacheEventListener = new AudioCacheMap.Listener() {
        @Override
        public void onDeleteResult(String str, String str2, boolean z) {
            if (z) {
                AudioCacheService.this.broadcastDeleted(str, str2);
                return;
            }
            AudioCacheService.this.broadcastErrorDelete(str, str2);
        }
    };
    /**
     * Created before onCreate runs; onCreate replaces it only when it is null or
     * AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheEventListener);
    /**
     * Every item status change stamps lastChangeTime, so the next saveCurrentCache sees unsaved
     * changes; the optional statusListener is notified after the broadcast.
     */
    private PendingCacheOp.Listener itemStatusListener = new PendingCacheOp.Listener() {
        @Override
        public void onStatusChanged(String str, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(str, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(str, status);
            }
        }
    };

    /**
     * Reacts only to results for pendingSaveFile; results for any other name, such as a save
     * replaced by a later startSaver call, are ignored. Each handled result clears pendingSaveFile
     * and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(AudioCacheService.this.pendingSaveFile)) {
                    // Only a completed save advances lastSaveTime, to when it started, so changes
                    // made while it ran still count; after a cancel or error hasChangedSinceSave
                    // stays true, so the next saveCurrentCache tries again.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(stringExtra);
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService audioCacheService = AudioCacheService.this;
                        audioCacheService.loadFile(audioCacheService.pendingFileName);
                        // Cleared here as well because loadFile skips a name that is already
                        // loading and would leave pendingFileName set.
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.pendingSaveFile)) {
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService audioCacheService2 = AudioCacheService.this;
                        audioCacheService2.loadFile(audioCacheService2.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
                if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.pendingSaveFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService audioCacheService3 = AudioCacheService.this;
                        audioCacheService3.loadFile(audioCacheService3.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Two modes: with MERGE_AND_DELETE the loaded file is folded into the current cache and then
     * deleted; without it the loaded file becomes the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheMap cacheMap;
            AudioCacheMap cacheMap2;
            String action = intent.getAction();
            if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
                if (stringExtra != null && stringExtra.length() > 0) {
                    if (intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.MERGE_AND_DELETE", false)) {
                        boolean z = false;
                        // Merge mode never touches the current file and needs a map already
                        // registered in caches under the loaded name; if none is found nothing is
                        // changed, the file is kept and no LOADED broadcast is sent.
                        if (!(stringExtra == null || stringExtra.length() <= 0 || stringExtra.equals(AudioCacheService.this.currentFileName) || (cacheMap2 = AudioCacheService.getCacheMap(stringExtra)) == null)) {
                            cacheMap2.listener = AudioCacheService.this.cacheEventListener;
                            cacheMap2.statusListener = AudioCacheService.this.itemStatusListener;
                            // The current in-memory map is merged into the map loaded from the
                            // other file, and that loaded map becomes the current one stored under
                            // currentFileName, so the current file ends up holding both sets of
                            // items.
                            if (!(cacheMap2 == null || (cacheMap = AudioCacheService.this.cacheMap) == null || cacheMap2 == cacheMap)) {
                                cacheMap2.merge(cacheMap);
                            }
                            AudioCacheService.this.cacheMap = cacheMap2;
                            AudioCacheService audioCacheService = AudioCacheService.this;
                            AudioCacheService.putCacheMap(audioCacheService.currentFileName, audioCacheService.cacheMap);
                            z = true;
                            File fileStreamPath = AudioCacheService.this.getFileStreamPath(stringExtra);
                            String absolutePath = fileStreamPath.getAbsolutePath();
                            if (fileStreamPath.exists()) {
                                // the merged cache file is deleted; the result is ignored
                                new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onResult(boolean z2) {
                                    }
                                }).execute(absolutePath);
                            }
                            // Recording the name as not found makes mergeAndDelete skip this file
                            // from now on, and removing it from caches drops the in-memory copy
                            // after the merge.
                            AudioCacheService.markNotFound(AudioCacheService.this, stringExtra);
                            if (!(stringExtra == null || stringExtra.length() <= 0 || AudioCacheService.caches == null)) {
                                AudioCacheService.caches.remove(stringExtra);
                            }
                        }
                        if (z) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(stringExtra);
                        }
                    } else if (stringExtra.equals(AudioCacheService.this.currentFileName)) {
                        // With merge set, items changed in memory while the file was loading are
                        // merged into the loaded map instead of being lost.
                        AudioCacheService.this.switchCache(stringExtra, true);
                        if (stringExtra.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(stringExtra);
                        AudioCacheService.this.loadingFile = "";
                    } else if (stringExtra.equals(AudioCacheService.this.loadingFile)) {
                        // The current file changed while this one loaded: the load is over, so a
                        // later load of it is not skipped.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
                // Only a cancel for the file in loadingFile is reported.
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
                // In merge mode a missing file is only flagged so it is not requested again; no
                // error is broadcast because the user did not ask for this load.
                if (intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, stringExtra3);
                } else if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String stringExtra4 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
                // Errors of a merge-mode load are silent; only an error for the file in
                // loadingFile is reported.
                if (!intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.MERGE_AND_DELETE", false) && stringExtra4 != null && stringExtra4.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records downloads in cache files other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.KEY");
                if (stringExtra != null && stringExtra.length() > 0) {
                    String stringExtra2 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PATH");
                    if (intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled autoplay intent is skipped; the download is still
                                // recorded.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException unused) {
                            }
                        }
                    }
                    // isQueued is true only when queuedUrls is non-null, so it can be used without
                    // a null check here.
                    if (AudioCacheService.this.isQueued(stringExtra)) {
                        AudioCacheService.this.queuedUrls.remove(stringExtra);
                        if (AudioCacheService.this.queuedUrls.isEmpty()) {
                            AudioCacheService.this.queuedUrls = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
                        // Decrement clamps at zero. Example: two downloads raise the count to 2;
                        // the first result leaves 1 and the notification stays; the second reaches
                        // 0, saves the current cache if it changed and leaves the foreground,
                        // removing the notification.
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.KEY");
                // Only keys that this service queued count down, so results for unknown keys never
                // lower activeDownloads.
                if (stringExtra3 != null && stringExtra3.length() > 0 && AudioCacheService.this.isQueued(stringExtra3)) {
                    if (AudioCacheService.this.queuedUrls != null) {
                        AudioCacheService.this.queuedUrls.remove(stringExtra3);
                        if (AudioCacheService.this.queuedUrls.isEmpty()) {
                            AudioCacheService.this.queuedUrls = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String stringExtra4 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.KEY");
                if (stringExtra4 != null && stringExtra4.length() > 0 && AudioCacheService.this.isQueued(stringExtra4)) {
                    if (AudioCacheService.this.queuedUrls != null) {
                        AudioCacheService.this.queuedUrls.remove(stringExtra4);
                        if (AudioCacheService.this.queuedUrls.isEmpty()) {
                            AudioCacheService.this.queuedUrls = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results; z below marks broadcasts tagged with the current cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean z;
            String action = intent.getAction();
            String stringExtra = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUDIO_CACHE_FILENAME");
            // true when the broadcast belongs to the currently active cache file
            if (stringExtra == null || !stringExtra.equals(AudioCacheService.this.currentFileName)) {
                z = false;
            } else {
                z = true;
            }
            if ("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI");
                // Accepted only when tagged with the current cache file or when the URL is already
                // an item of the current map; other broadcasts are dropped.
                if (stringExtra2 != null && stringExtra2.length() > 0 && (z || AudioCacheService.this.cacheMap.hasItem(stringExtra2))) {
                    String stringExtra3 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(stringExtra2, CacheItem.Status.DOWNLOADING);
                    // queuedUrls is an ArraySet, so adding a URL that download() already queued
                    // changes nothing.
                    AudioCacheService.this.addQueued(stringExtra2);
                    AudioCacheService.this.broadcastDownloading(stringExtra2, stringExtra3);
                }
            }
            if ("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String stringExtra4 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI");
                if (stringExtra4 != null && stringExtra4.length() > 0) {
                    if (z || AudioCacheService.this.cacheMap.hasItem(stringExtra4)) {
                        String stringExtra5 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(stringExtra4, true);
                        AudioCacheService.this.cacheMap.setStatus(stringExtra4, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }
                        // Must be decided before the URL is removed from queuedUrls below, because
                        // after removal isQueued is always false and the count would never drop.
                        boolean finishDownload = z || AudioCacheService.this.isQueued(stringExtra4);
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(stringExtra4);
                            if (AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(stringExtra4, stringExtra5);
                        if (finishDownload) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the broadcast is not tagged with the current file, even if the
                    // URL also exists in the current map, so both maps can record the same
                    // download; nothing is forwarded when the tag is null or empty.
                    if (!z) {
                        // the download belongs to another cache file, let the updater record it there
                        String stringExtra6 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH");
                        if (!(stringExtra == null || stringExtra.isEmpty() || stringExtra4 == null || stringExtra4.isEmpty() || stringExtra6 == null || stringExtra6.isEmpty())) {
                            // All extras of the original broadcast are copied first, then
                            // AUDIO_CACHE_FILENAME, KEY and PATH are set so these three values win
                            // over any copied ones.
                            Intent intent2 = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intent2.putExtras(intent.getExtras());
                            }
                            intent2.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUDIO_CACHE_FILENAME", stringExtra);
                            intent2.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.KEY", stringExtra4);
                            intent2.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PATH", stringExtra6);
                            AudioCacheService audioCacheService = AudioCacheService.this;
                            ContextCompat.startForegroundService(audioCacheService, intent2);
                        }
                    }
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String stringExtra7 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI");
                if (stringExtra7 != null && stringExtra7.length() > 0 && (z || AudioCacheService.this.cacheMap.hasItem(stringExtra7))) {
                    long longExtra = intent.getLongExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PROGRESS_BYTES", 0L);
                    long longExtra2 = intent.getLongExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TOTAL_BYTES", 0L);
                    String stringExtra8 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH");
                    // file name part of the target path
                    String str2 = "";
                    if (stringExtra8 != null) {
                        str2 = stringExtra8;
                        int lastIndexOf = stringExtra8.lastIndexOf('/');
                        // Backslash is tried only when no forward slash exists; "a/b\c" gives
                        // "b\c".
                        if (lastIndexOf < 0) {
                            lastIndexOf = stringExtra8.lastIndexOf('\\');
                        }
                        if (lastIndexOf >= 0) {
                            str2 = stringExtra8.substring(lastIndexOf + 1);
                        }
                    }
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification. Byte counts are cast to int, so sizes above Integer.MAX_VALUE
                    // (about 2 GB) wrap.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(str2).setProgress((int) longExtra2, (int) longExtra, false).build());
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String stringExtra9 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI");
                if (stringExtra9 != null && stringExtra9.length() > 0 && (z || AudioCacheService.this.cacheMap.hasItem(stringExtra9))) {
                    AudioCacheService.this.cacheMap.setStatus(stringExtra9, CacheItem.Status.CANCELLED);
                    // Only downloads of the current file or ones queued here count down, as in the
                    // DOWNLOADED branch.
                    if (z || AudioCacheService.this.isQueued(stringExtra9)) {
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(stringExtra9);
                            if (AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.ERROR".equals(action)) {
                String stringExtra10 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI");
                if (stringExtra10 != null && stringExtra10.length() > 0 && (z || AudioCacheService.this.cacheMap.hasItem(stringExtra10))) {
                    AudioCacheService.this.cacheMap.setStatus(stringExtra10, CacheItem.Status.ERROR);
                    String stringExtra11 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in the FILE extra of the ERROR broadcast;
                    // otherwise FILE is empty.
                    if (stringExtra11 == null || stringExtra11.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastError(stringExtra11);
                    }
                    if (z || AudioCacheService.this.isQueued(stringExtra10)) {
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(stringExtra10);
                            if (AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty or null names are ignored; a null map removes the entry for the name.
     */
    public static void putCacheMap(String str, AudioCacheMap audioCacheMap) {
        if (str != null && str.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            Map<String, AudioCacheMap> map = caches;
            if (map != null) {
                if (audioCacheMap != null) {
                    map.put(str, audioCacheMap);
                } else {
                    map.remove(str);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, or before any map was stored.
     */
    public static AudioCacheMap getCacheMap(String str) {
        Map<String, AudioCacheMap> map;
        if (str == null || str.length() <= 0 || (map = caches) == null) {
            return null;
        }
        return map.get(str);
    }

    /**
     * Strictly greater, so equal times count as saved; both start at 0, so a fresh service reports
     * no changes.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The flag is stored under "notfound_" plus the file name and written asynchronously by
     * apply(); nothing in this class clears it.
     */
    private static void markNotFound(Context context, String str) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor edit;
        if (!(str == null || str.length() <= 0 || (sharedPreferences = context.getSharedPreferences("AudioCacheService", 0)) == null || (edit = sharedPreferences.edit()) == null)) {
            edit.putBoolean("notfound_" + str, true);
            edit.apply();
        }
    }

    /**
     * Does nothing without changes since the last completed save, and startSaver drops it while a
     * save of the same name is pending.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * One builder is reused for every download so progress updates modify the same notification;
     * setOnlyAlertOnce keeps updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void addQueued(String str) {
        if (this.queuedUrls == null) {
            this.queuedUrls = new ArraySet<>();
        }
        this.queuedUrls.add(str);
    }

    /**
     * Saves the current map under the given name without checking for changes.
     */
    private void saveCache(String str) {
        startSaver(str, this.cacheMap);
    }

    /**
     * The map is registered in caches under the name before the saver starts. Only one
     * pendingSaveFile is tracked; starting a save of another name replaces it, and the earlier
     * save's result is then ignored.
     */
    private void startSaver(String str, AudioCacheMap audioCacheMap) {
        if (str != null && str.length() > 0 && audioCacheMap != null && !str.equals(this.pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(str, audioCacheMap);
            intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME", str);
            this.pendingSaveFile = str;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ignores null, empty and already-loading names; the result arrives later through
     * AudioCacheLoaderReceiver.
     */
    void loadFile(String str) {
        if (str != null && str.length() > 0 && !str.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME", str);
            this.loadingFile = str;
            startService(intent);
            if (str.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    boolean isQueued(String str) {
        Set<String> set = this.queuedUrls;
        return set != null && str != null && set.contains(str);
    }

    /**
     * Arguments: URL, overwrite, autoplay and an optional autoplay intent. Returns true when the
     * URL is already queued, already cached on disk or its download was started; false without a
     * map, without a URL or when caching is disabled.
     */
    public boolean download(String str, boolean z, boolean z2, PendingIntent pendingIntent) {
        if (isQueued(str)) {
            return true;
        }
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null && str != null && str.length() > 0) {
            // Without overwrite an existing cached file short-circuits with READY and
            // ALREADY_IN_CACHE; if the recorded file is gone from disk the URL is downloaded
            // again.
            if (!z && audioCacheMap.isInCache(str)) {
                String filePath = this.cacheMap.getFilePath(str);
                if (new File(filePath).exists()) {
                    this.cacheMap.setStatus(str, CacheItem.Status.READY);
                    broadcastAlreadyDownloaded(str, filePath);
                    return true;
                }
            }
            if (CachePreferences.isCacheEnabled()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                this.activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                this.cacheMap.setStatus(str, CacheItem.Status.QUEUED);
                new File(this.cacheMap.getDirectory()).mkdirs();
                // A fresh path is recorded in the map before the downloader starts and is read
                // back for TO_PATH.
                String createFilePath = this.cacheMap.createFilePath(str);
                this.cacheMap.setFilePath(str, createFilePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", str);
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH", this.cacheMap.getFilePath(str));
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY", z2);
                // Tags the download with the cache file active when it started, so a result
                // arriving after a switch to another file is forwarded to AudioCacheUpdater rather
                // than recorded in the wrong map.
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.OVERWRITE", false);
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add("text/html");
                intent.putStringArrayListExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                startService(intent);
                addQueued(str);
                return true;
            }
        }
        return false;
    }

    public boolean downloadFile(String str) {
        return download(str, false, false, null);
    }

    /**
     * Returns true whenever the URL is cached and caching is enabled, even when nothing is
     * deleted; the outcome of a real delete arrives later as DELETED or ERROR. A file already
     * missing from disk only resets the item, with no broadcast.
     */
    public boolean deleteCachedFile(final String str) {
        if (this.cacheMap != null && str != null && str.length() > 0 && CachePreferences.isCacheEnabled() && this.cacheMap.isInCache(str)) {
            final String filePath = this.cacheMap.getFilePath(str);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean z) {
                            if (z) {
                                AudioCacheService.this.cacheMap.setDownloaded(str, false);
                                AudioCacheService.this.cacheMap.setStatus(str, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(str, filePath);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorDelete(str, filePath);
                        }
                    }).execute(filePath);
                    return true;
                }
                this.cacheMap.setDownloaded(str, false);
                this.cacheMap.setStatus(str, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; queuedUrls and activeDownloads are updated
     * when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String str) {
        AudioCacheMap audioCacheMap;
        CacheItem.Status status;
        if (!((audioCacheMap = this.cacheMap) == null || str == null || str.length() <= 0 || ((status = audioCacheMap.getStatus(str)) != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING))) {
            Intent intent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", str);
            intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            startService(intent);
        }
    }

    /**
     * The name must be non-null. For the first file the in-memory items are merged into it;
     * otherwise the old map is registered and saved under the old name before switching without a
     * merge.
     */
    public void setCurrentFile(String str) {
        if (str.length() > 0) {
            AudioCacheMap audioCacheMap = this.cacheMap;
            if (audioCacheMap != null) {
                if (str.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchCache(str, true);
                    return;
                } else {
                    putCacheMap(this.currentFileName, audioCacheMap);
                    saveCache(this.currentFileName);
                }
            }
            switchCache(str, false);
        }
    }

    /**
     * The name must be non-null. Files flagged as not found and the current file are skipped; the
     * outcome is handled by AudioCacheLoaderReceiver in merge mode.
     */
    public void mergeAndDelete(String str) {
        if (str.length() > 0) {
            boolean z = false;
            if (str.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", 0);
                if (sharedPreferences != null) {
                    z = sharedPreferences.getBoolean("notfound_" + str, false);
                }
            }
            if (!z && !str.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME", str);
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public boolean hasItem(String str) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            return audioCacheMap.hasItem(str);
        }
        return false;
    }

    public boolean isInCache(String str) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            return audioCacheMap.isInCache(str);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no map, as after onDestroy.
     */
    public CacheItem getCacheItem(String str) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        return audioCacheMap != null ? audioCacheMap.getItem(str) : CacheItem.empty();
    }

    /**
     * Returns "" when there is no map.
     */
    public String getFilePath(String str) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            return audioCacheMap.getFilePath(str);
        }
        return "";
    }

    @Override // com.PrilaTo.TheBestOf.TaylorSwift.PendingCacheOp
    public void setStatus(String str, CacheItem.Status status) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(str, status);
        }
    }

    public void setProgress2(String str, int i) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(str, i);
        }
    }

    public void setDownloaded(String str, boolean z) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            audioCacheMap.setDownloaded(str, z);
        }
    }

    /**
     * The notification channel must exist on API 26 and later before startForeground uses
     * "audio_cache"; 2 is IMPORTANCE_LOW and -1 is VISIBILITY_SECRET. Each receiver is registered
     * once, and registering the saver and loader receivers resets their pending names.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            String string = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", string, 2);
            notificationChannel.setLockscreenVisibility(-1);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.cacheEventListener);
        }
        // Attached here so item changes stamp lastChangeTime from the start.
        this.cacheMap.statusListener = this.itemStatusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                this.pendingSaveFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter4);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result reaches this instance during teardown.
     * Afterwards cacheMap is null, which the public accessors handle.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.pendingSaveFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Runs after the saver receiver is gone and pendingSaveFile was cleared, so a save of the
        // same name is not skipped as pending, but its SAVED result is never seen and lastSaveTime
        // stays unchanged.
        saveCurrentCache();
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            this.cacheMap.listener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * The intent is expected to be non-null with an action. 2 is START_NOT_STICKY; START and
     * SET_ITEM only keep the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        String action = intent.getAction();
        if (action.equals("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.START")) {
            return 2;
        }
        if (action.equals("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.SAVE_CACHE")) {
            String stringExtra = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file; with ONLY_IF_CHANGED
            // the save runs only when hasChangedSinceSave is true.
            if ((stringExtra == null || stringExtra.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                stringExtra = this.currentFileName;
            }
            if (!intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(stringExtra);
            }
        } else if (action.equals("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.LOAD_CACHE")) {
            String stringExtra2 = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
            if ((stringExtra2 == null || stringExtra2.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                stringExtra2 = this.currentFileName;
            }
            loadFile(stringExtra2);
        } else if (action.equals("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.SET_ITEM")) {
            return 2;
        } else {
            if (action.equals("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI"), intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.OVERWRITE", false), intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI"));
            }
        }
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind on later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    void broadcastSaved(String str) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name.
     */
    void broadcastStatusChange(String str, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.STATUS", status.name());
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILE", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastError(String str) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILE", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String str) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", str);
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH", str2);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyDownloaded(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", str);
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH", str2);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", str);
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH", str2);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", str);
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH", str2);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String str) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, adding ERROR_MESSAGE built from the file path.
     */
    void broadcastErrorDelete(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, new Object[]{str2}));
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILE", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered for the name, an empty one is registered, becomes current, and a load
     * is started whose result merges into it. Otherwise the registered map is reused, its
     * listeners are reattached, and with merge set the previous map is merged into it. The name is
     * always made current.
     */
    private void switchCache(String str, boolean z) {
        AudioCacheMap cacheMap = getCacheMap(str);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(this.cacheEventListener);
            this.cacheMap.statusListener = this.itemStatusListener;
            putCacheMap(str, this.cacheMap);
            loadFile(str);
        } else {
            cacheMap.listener = this.cacheEventListener;
            cacheMap.statusListener = this.itemStatusListener;
            AudioCacheMap audioCacheMap = this.cacheMap;
            if (!(audioCacheMap == null || !z || cacheMap == audioCacheMap)) {
                cacheMap.merge(audioCacheMap);
            }
            this.cacheMap = cacheMap;
        }
        this.currentFileName = str;
    }
}
