/*
 * Keeps an in-memory map of cached audio files for one named cache file and drives separate
 * downloader, loader, saver and updater services, learning their results through local broadcasts
 * handled by four inner receivers. download() starts a FileDownloader job, counts it in
 * activeDownloads and keeps the service in the foreground; each terminal result lowers the count,
 * and at zero a changed map is saved and the notification removed. setCurrentFile() and
 * switchCache() swap the working map through a static registry keyed by file name, loading when
 * nothing is registered. Save start times let hasChangedSinceSave() skip unneeded writes.
 */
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
 * Implements PendingCacheOp; its setStatus writes through to whichever map is current at call
 * time.
 */
public class AudioCacheService extends Service implements PendingCacheOp {
    /**
     * Registry of cache maps by cache file name, static so it is shared by every instance and
     * outlives one; created lazily by putCacheMap, and getCacheMap treats the null it holds before
     * the first put as an empty registry.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * In-process broadcasts only: used both to receive the helper services' results and to publish
     * this service's own AudioCache broadcasts.
     */
    LocalBroadcastManager broadcastManager;
    // number of downloads keeping the service in the foreground
    private int activeDownloads;
    /**
     * Stamped on every item status change and on each load or merge that replaces the working map;
     * starts at 0 like lastSaveTime, so nothing counts as changed until the first stamp.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for pendingSaveFile, to the time that save started.
     */
    private long lastSaveTime;
    // when the running save started: changes after it may be missing from the file
    private long saveStartTime;
    /**
     * Each receiver field is null until onCreate registers it and null again after onDestroy,
     * which is how onCreate avoids registering the same receiver twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the ordinary load started by loadFile and not yet answered, "" when none; loadFile
     * refuses to start the same name twice, and the loader receiver acts on CANCELLED,
     * FILE_NOT_FOUND and ERROR only for this name.
     */
    private String loadingFile;
    private NotificationManager notificationManager;
    /**
     * URLs whose download this instance tracks; kept null rather than empty, so every removal site
     * nulls it when the last URL leaves and isQueued checks for null first.
     */
    private Set<String> queuedUrls;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file the working map belongs to; "" means none chosen yet, in which case
     * setCurrentFile merges the working map into the chosen file's map instead of saving it.
     */
    private String currentFileName = "";
    /**
     * Name of the save started by startSaver and not yet answered, "" when none; startSaver skips
     * a second save of that name, and the saver receiver ignores results for any other name.
     */
    private String pendingSaveFile;
    // cache file to load once the running save has finished
    private String pendingFileName = "";
    /**
     * Built once and reused for the foreground and progress notifications, so text and progress
     * set on it stay on later builds until overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra listener for item status changes; when null only the STATUS_CHANGE broadcast
     * is sent.
     */
    private PendingCacheOp.Listener statusListener;
    /**
     * Given to every map this service adopts (here, in switchCache and in the merge path) so the
     * map's delete results become DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.Listener cacheEventListener = new AudioCacheMap.Listener() {
        @Override
        public void onDeleteResult(String url, String filePath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(url, filePath);
                return;
            }
            AudioCacheService.this.broadcastErrorDelete(url, filePath);
        }
    };
    /**
     * The working map, created here so it exists before onCreate; it is replaced whenever the
     * current file changes and set to null in onDestroy, which is why the public accessors check
     * for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheEventListener);
    /**
     * Attached as statusListener to each adopted map. Each status change stamps lastChangeTime,
     * marking the map dirty for hasChangedSinceSave, then is re-broadcast as STATUS_CHANGE and
     * forwarded to statusListener.
     */
    private PendingCacheOp.Listener itemStatusListener = new PendingCacheOp.Listener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(url, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Handles AudioCacheSaver results. A result counts only when its file name equals
     * pendingSaveFile, so only the running save can be ended by one; each counted result, success
     * or not, clears pendingSaveFile so later saves of that name can start, and then starts the
     * load deferred in pendingFileName if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
                    // Only a completed save advances lastSaveTime, to when it started, so changes
                    // made while it ran still count; after a cancel or error hasChangedSinceSave
                    // stays true, so the next saveCurrentCache tries again.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.pendingSaveFile = "";
                    // loadFile clears pendingFileName itself when it starts that load, so the
                    // reset on the next line only matters when loadFile refused because the same
                    // name was already loading.
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Loads requested by mergeAndDelete carry MERGE_AND_DELETE
     * and absorb the loaded file into the working map without touching loadingFile; ordinary loads
     * change the working map only when the loaded name is still currentFileName, and otherwise
     * just end.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheMap currentMap;
            AudioCacheMap loadedMap;
            String action = intent.getAction();
            if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge path: the map registered under fileName becomes the working map after
                    // the current entries are merged into it, is re-registered under
                    // currentFileName, and the source file, its registry entry and any later merge
                    // request for it are removed.
                    if (intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Skipped when the loaded name is the current file or nothing is
                        // registered under it; merged then stays false and no LOADED broadcast is
                        // sent.
                        if (!(fileName == null || fileName.length() <= 0 || fileName.equals(AudioCacheService.this.currentFileName) || (loadedMap = AudioCacheService.getCacheMap(fileName)) == null)) {
                            loadedMap.listener = AudioCacheService.this.cacheEventListener;
                            loadedMap.statusListener = AudioCacheService.this.itemStatusListener;
                            if (!(loadedMap == null || (currentMap = AudioCacheService.this.cacheMap) == null || loadedMap == currentMap)) {
                                // merge is called on the loaded map with the working map as
                                // argument, so the loaded map object is the one that holds the
                                // combined entries and becomes current.
                                loadedMap.merge(currentMap);
                            }
                            AudioCacheService.this.cacheMap = loadedMap;
                            // Registered under the current name rather than fileName, because the
                            // absorbed entries now belong to the current cache file.
                            AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                            merged = true;
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the cache file is looked for.
                            File fileStreamPath = AudioCacheService.this.getFileStreamPath(fileName);
                            String absolutePath = fileStreamPath.getAbsolutePath();
                            if (fileStreamPath.exists()) {
                                // the merged cache file is deleted; the result is ignored
                                new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                    }
                                }).execute(absolutePath);
                            }
                            // Recording the name in preferences makes mergeAndDelete skip it from
                            // now on, so the deleted source file is never requested again.
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                            // After this removal the adopted map stays in the registry only under
                            // currentFileName.
                            if (!(fileName == null || fileName.length() <= 0 || AudioCacheService.caches == null)) {
                                AudioCacheService.caches.remove(fileName);
                            }
                        }
                        if (merged) {
                            // Stamping lastChangeTime makes the next saveCurrentCache write the
                            // merged entries to the current file.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.switchCache(fileName, true);
                        // The deferred request for this file is satisfied by this result, so it is
                        // not loaded a second time after a save.
                        if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFile = "";
                    } else if (fileName.equals(AudioCacheService.this.loadingFile)) {
                        // The current file changed while this one loaded: the load is over, so a
                        // later load of it is not skipped.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load recorded in loadingFile is reported as cancelled and ended;
                // cancellations of merge loads produce no broadcast.
                String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
                // A missing merge source is marked so mergeAndDelete never asks for it again, and
                // no error is broadcast; a missing ordinary load reports ERROR and ends.
                if (intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
                // Errors of merge loads produce no broadcast; only the running ordinary load
                // reports ERROR and ends, so a later loadFile of that name can start.
                if (!intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver forwarded
     * because they belong to a cache file other than the current one; KEY holds the URL and PATH
     * the stored file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.KEY");
                if (url != null && url.length() > 0) {
                    String filePath = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PATH");
                    // With autoplay requested, the PendingIntent supplied with the original
                    // download is fired now; a PendingIntent that was cancelled meanwhile is
                    // ignored.
                    if (intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException unused) {
                            }
                        }
                    }
                    // Only a URL this instance tracks lowers activeDownloads; an untracked one is
                    // still announced as DOWNLOADED but leaves the count alone.
                    if (AudioCacheService.this.isQueued(url)) {
                        AudioCacheService.this.queuedUrls.remove(url);
                        if (AudioCacheService.this.queuedUrls.isEmpty()) {
                            AudioCacheService.this.queuedUrls = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(url, filePath);
                        AudioCacheService.this.activeDownloads--;
                        // The last tracked download has ended: the working map is saved if it
                        // changed, and stopForeground(true) leaves the foreground and removes the
                        // notification.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(url, filePath);
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.KEY");
                // A cancelled update only ends tracking and lowers the count; no broadcast of its
                // own is sent.
                if (url != null && url.length() > 0 && AudioCacheService.this.isQueued(url)) {
                    if (AudioCacheService.this.queuedUrls != null) {
                        AudioCacheService.this.queuedUrls.remove(url);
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
                // Same handling as a cancelled update; no error broadcast is sent for a failed
                // update.
                String url = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.KEY");
                if (url != null && url.length() > 0 && AudioCacheService.this.isQueued(url)) {
                    if (AudioCacheService.this.queuedUrls != null) {
                        AudioCacheService.this.queuedUrls.remove(url);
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
     * Handles FileDownloader results; isCurrentFile marks broadcasts tagged with the current cache
     * file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrentFile;
            String action = intent.getAction();
            // download() tags each request with currentFileName at request time; comparing it with
            // the current name now tells whether the file was switched while the download ran.
            String cacheFileName = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUDIO_CACHE_FILENAME");
            // true when the broadcast belongs to the currently active cache file
            if (cacheFileName == null || !cacheFileName.equals(AudioCacheService.this.currentFileName)) {
                isCurrentFile = false;
            } else {
                isCurrentFile = true;
            }
            if ("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI");
                // Events are taken when tagged with the current file, or when the working map
                // already has the URL although the tag differs.
                if (url != null && url.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(url))) {
                    String toPath = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH");
                    // Queuing here means the URL's terminal event lowers activeDownloads even when
                    // download() in this instance never raised it; the clamp at 0 below absorbs
                    // that extra decrement.
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addQueued(url);
                    AudioCacheService.this.broadcastDownloading(url, toPath);
                }
            }
            if ("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Only matching events update the working map; an event tagged with another
                    // file is also forwarded to the updater below, so a URL present in both maps
                    // is updated in both.
                    if (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(url)) {
                        String toPath = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(url, true);
                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }
                        // Read before the queue removal below, which would otherwise make isQueued
                        // false for every URL; e.g. a tracked URL tagged with another file gives
                        // true here and lowers the count once.
                        boolean finishDownload = isCurrentFile || AudioCacheService.this.isQueued(url);
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(url);
                            if (AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, toPath);
                        if (finishDownload) {
                            AudioCacheService.this.activeDownloads--;
                            // Clamped because a URL can end without download() having raised the
                            // count; from 0 that decrement gives -1, reset to 0, so the next
                            // download() takes it to 1 and its finish back to 0.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentFile) {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH");
                        // File name, URL and path must all be non-empty, otherwise nothing is
                        // forwarded and the other file's map is not updated.
                        if (!(cacheFileName == null || cacheFileName.isEmpty() || url == null || url.isEmpty() || toPath == null || toPath.isEmpty())) {
                            // The updater receives all original extras, autoplay ones among them,
                            // plus the three keys it reads; ContextCompat starts it with
                            // startForegroundService on API 26 and later and with startService
                            // before that.
                            Intent updateIntent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.KEY", url);
                            updateIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(url))) {
                    // Both sizes arrive as longs and default to 0 when the extra is absent.
                    long progressBytes = intent.getLongExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH");
                    // file name part of the target path
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        // Backslash is tried only when no slash exists; e.g. /music/cache/a.mp3
                        // gives a.mp3, dir\a.mp3 gives a.mp3, and a path with neither separator is
                        // kept whole.
                        int separator = toPath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            fileName = toPath.substring(separator + 1);
                        }
                    }
                    // Progress only updates the notification, never the map, and the shared
                    // builder keeps this text and progress for later builds.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build());
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(url))) {
                    // A cancelled item keeps its map entry with CANCELLED status; queue and count
                    // handling mirror the DOWNLOADED branch.
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || AudioCacheService.this.isQueued(url)) {
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(url);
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
                String url = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(url))) {
                    // The failed item keeps its entry with ERROR status and stays available for a
                    // later download().
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE goes out through broadcastError(String) in the
                    // FILE extra; otherwise FILE is "".
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastError(errorMessage);
                    }
                    if (isCurrentFile || AudioCacheService.this.isQueued(url)) {
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(url);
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
     * Registers a map under a non-empty name, or unregisters the name when the map is null; a null
     * or empty name changes nothing.
     */
    public static void putCacheMap(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            Map<String, AudioCacheMap> map = caches;
            if (map != null) {
                if (audioCacheMap != null) {
                    map.put(fileName, audioCacheMap);
                } else {
                    map.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first putCacheMap, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        Map<String, AudioCacheMap> map;
        if (fileName == null || fileName.length() <= 0 || (map = caches) == null) {
            return null;
        }
        return map.get(fileName);
    }

    /**
     * E.g. a status change at t=1000 and a save started at t=1500 that reports SAVED give
     * lastSaveTime=1500, and 1000>1500 is false, so nothing is saved; a change at t=1700 during
     * that save gives 1700>1500, so the next save runs.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Stores notfound_ plus the name as true in the private AudioCacheService preferences, the
     * same key mergeAndDelete reads; apply() writes asynchronously, and a null or empty name is
     * ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor edit;
        if (!(fileName == null || fileName.length() <= 0 || (sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE)) == null || (edit = sharedPreferences.edit()) == null)) {
            edit.putBoolean("notfound_" + fileName, true);
            edit.apply();
        }
    }

    /**
     * Called when the download count reaches 0 and from onDestroy; it writes only when
     * hasChangedSinceSave, and startSaver further skips the call when a save of the same name is
     * still pending.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * The audio_cache channel is created in onCreate on API 26 and later; only-alert-once keeps
     * progress updates from alerting again, and ongoing keeps the notification from being
     * dismissed.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * ArraySet is a set, so queuing the same URL twice keeps a single entry.
     */
    private void addQueued(String url) {
        if (this.queuedUrls == null) {
            this.queuedUrls = new ArraySet<>();
        }
        this.queuedUrls.add(url);
    }

    /**
     * Always writes the working map, whatever name is passed; used by SAVE_CACHE and by
     * setCurrentFile before a switch.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, this.cacheMap);
    }

    /**
     * Rejects an empty name, a null map or a name whose save is still pending. The intent carries
     * only the name, so the map is registered under it first; saveStartTime is taken before the
     * start, so changes made after it keep hasChangedSinceSave true once this save reports SAVED.
     */
    private void startSaver(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null && !fileName.equals(this.pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, audioCacheMap);
            intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME", fileName);
            this.pendingSaveFile = fileName;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts an ordinary load unless the same name is already loading; the outcome arrives at
     * AudioCacheLoaderReceiver, which clears loadingFile, and until then repeated requests for
     * that name are ignored.
     */
    void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME", fileName);
            this.loadingFile = fileName;
            startService(intent);
            if (fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Null-safe: false when nothing is queued or the URL is null.
     */
    boolean isQueued(String url) {
        Set<String> set = this.queuedUrls;
        return set != null && url != null && set.contains(url);
    }

    /**
     * Returns true when the URL is already tracked, its cached file exists, or a new download was
     * started; false for a null or empty URL, a null working map, or when caching is disabled.
     */
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(url)) {
            return true;
        }
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null && url != null && url.length() > 0) {
            // Reuse needs both a cache entry and the file on disk; an entry whose file is gone
            // falls through to a fresh download.
            if (!overwrite && audioCacheMap.isInCache(url)) {
                String filePath = this.cacheMap.getFilePath(url);
                if (new File(filePath).exists()) {
                    this.cacheMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyDownloaded(url, filePath);
                    return true;
                }
            }
            // Each started download raises activeDownloads once and posts the foreground
            // notification with empty text; the receivers lower the count on the terminal event.
            if (CachePreferences.isCacheEnabled()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                this.activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                this.cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                new File(this.cacheMap.getDirectory()).mkdirs();
                // A new path is created and stored for the URL, and TO_PATH is then read back from
                // the map.
                String newFilePath = this.cacheMap.createFilePath(url);
                this.cacheMap.setFilePath(url, newFilePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", url);
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH", this.cacheMap.getFilePath(url));
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY", autoplay);
                // This tag lets FileDownloaderReceiver tell whether a result still belongs to the
                // current file after a switch, and route it to the updater otherwise.
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached copy above is reused.
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Queued after the start, so a second download() of the URL returns true at once
                // without starting another job.
                addQueued(url);
                return true;
            }
        }
        return false;
    }

    public boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true whenever caching is on and the URL has a cache entry, even if the later
     * deletion fails; that outcome arrives as a DELETED or ERROR broadcast. A file already missing
     * resets the entry to not downloaded and READY without any broadcast, and an entry with an
     * empty path is left unchanged.
     */
    public boolean deleteCachedFile(final String url) {
        if (this.cacheMap != null && url != null && url.length() > 0 && CachePreferences.isCacheEnabled() && this.cacheMap.isInCache(url)) {
            final String filePath = this.cacheMap.getFilePath(url);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cacheMap.setDownloaded(url, false);
                                AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(url, filePath);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorDelete(url, filePath);
                        }
                    }).execute(filePath);
                    return true;
                }
                this.cacheMap.setDownloaded(url, false);
                this.cacheMap.setStatus(url, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items and only asks FileDownloader to cancel; status and
     * count change later, when the CANCELLED broadcast returns.
     */
    public void cancelDownload(String url) {
        AudioCacheMap audioCacheMap;
        CacheItem.Status status;
        if (!((audioCacheMap = this.cacheMap) == null || url == null || url.length() <= 0 || ((status = audioCacheMap.getStatus(url)) != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING))) {
            Intent intent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", url);
            intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            startService(intent);
        }
    }

    /**
     * fileName must be non-null. The same name does nothing; with no current file yet, the working
     * map is merged into the target's map; otherwise the old map is registered and saved under its
     * own name and the target is taken without merging, so entries never cross files. E.g. current
     * a, switch to b: a is saved, then b is adopted from the registry or loaded into a fresh map.
     */
    public void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            AudioCacheMap audioCacheMap = this.cacheMap;
            if (audioCacheMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                } else {
                    putCacheMap(this.currentFileName, audioCacheMap);
                    saveCache(this.currentFileName);
                }
            }
            // Also reached when the working map is null, so a file can still be chosen then.
            switchCache(fileName, false);
        }
    }

    /**
     * fileName must be non-null. A name marked notfound_ by an earlier merge or missing-file
     * result is never loaded again, and the current file is never merged into itself; the load
     * leaves loadingFile alone, so it can run beside an ordinary load.
     */
    public void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME", fileName);
                intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * These accessors read the working map at call time and fall back when it is null: false,
     * CacheItem.empty(), "" or no action.
     */
    public boolean hasItem(String url) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            return audioCacheMap.hasItem(url);
        }
        return false;
    }

    public boolean isInCache(String url) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            return audioCacheMap.isInCache(url);
        }
        return false;
    }

    public CacheItem getCacheItem(String url) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        return audioCacheMap != null ? audioCacheMap.getItem(url) : CacheItem.empty();
    }

    public String getFilePath(String url) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            return audioCacheMap.getFilePath(url);
        }
        return "";
    }

    @Override
    public void setStatus(String url, CacheItem.Status status) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(url, status);
        }
    }

    public void setProgress2(String url, int progress) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(url, progress);
        }
    }

    public void setDownloaded(String url, boolean downloaded) {
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            audioCacheMap.setDownloaded(url, downloaded);
        }
    }

    /**
     * The notification channel must exist on API 26 and later before startForeground uses
     * "audio_cache". Each receiver is registered once, and registering the saver and loader receivers resets their pending names.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel uses low importance, no lights, vibration or badge, and secret lock-screen
        // visibility, so download progress stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has already created a map; it is replaced only when null or the
        // EMPTY constant.
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.cacheEventListener);
        }
        // Attached here so status changes of the map kept from the initializer reach this service.
        this.cacheMap.statusListener = this.itemStatusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.FileDownloader.broadcast.ERROR");
            // Every filter gets the DEFAULT category because each broadcast sent to it carries
            // that category, and an intent matches a filter only when the filter lists all of the
            // intent's categories.
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                this.pendingSaveFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no result can reach the service after its map is
        // released.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing pendingSaveFile before saveCurrentCache lets the final save start even when
            // a save of the same file was still running.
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
        // startSaver registers the map in the static registry under currentFileName, so it stays
        // reachable by name after the field is nulled below.
        saveCurrentCache();
        AudioCacheMap audioCacheMap = this.cacheMap;
        if (audioCacheMap != null) {
            // Detaching the listeners stops the still-registered map from calling into this
            // destroyed service.
            audioCacheMap.statusListener = null;
            this.cacheMap.listener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * The intent is expected to be non-null with an action. START and SET_ITEM only keep the
     * service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_NOT_STICKY, so after being killed the service is not recreated
        // with a null intent.
        String action = intent.getAction();
        if (action.equals("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
            // Without FILENAME the current file is used, and with ONLY_IF_CHANGED the save is
            // skipped unless hasChangedSinceSave.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            if (!intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // The result replaces the working map only when this name is the current file; a load
            // of another name just ends.
            loadFile(fileName);
        } else if (action.equals("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else {
            if (action.equals("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.DOWNLOAD")) {
                // AUTOPLAY_INTENT arrives as a PendingIntent and is fired by a receiver when the
                // download finishes.
                download(intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI"), intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.OVERWRITE", false), intent.getBooleanExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY", false), intent.getParcelableExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Neither override adds behaviour; memory pressure and task removal leave downloads and the
     * working map untouched.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Each broadcast method below sends a local AudioCache broadcast with the DEFAULT category,
     * matching filters that declare it.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String url, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status travels as its enum name, and the URL goes under the FILE key.
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.STATUS", status.name());
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILE", url);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Three methods send the same ERROR action with different extras: here FILE holds the message,
     * broadcastError() sends FILE as "", and broadcastErrorDelete puts the URL in FILE and the
     * text in ERROR_MESSAGE.
     */
    void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILE", message);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", url);
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the cached file is already on disk.
     */
    void broadcastAlreadyDownloaded(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", url);
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", url);
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", url);
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorDelete(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The message is the unable_to_delete_file string formatted with the file path.
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, filePath));
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FILE", url);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes fileName current. merge is true when no file was chosen yet and after a load of this
     * file, false when switching away from a saved file, so only the first two keep the working
     * map's entries.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap registeredMap = getCacheMap(fileName);
        if (registeredMap == null) {
            // Nothing registered: a fresh placeholder map with this service's listeners is
            // registered and a load started; its LOADED result calls back here with merge=true.
            this.cacheMap = new AudioCacheMap(this.cacheEventListener);
            this.cacheMap.statusListener = this.itemStatusListener;
            putCacheMap(fileName, this.cacheMap);
            loadFile(fileName);
        } else {
            registeredMap.listener = this.cacheEventListener;
            registeredMap.statusListener = this.itemStatusListener;
            AudioCacheMap audioCacheMap = this.cacheMap;
            // Merging is skipped when the registered map already is the working map, which avoids
            // merging a map into itself.
            if (!(audioCacheMap == null || !merge || registeredMap == audioCacheMap)) {
                registeredMap.merge(audioCacheMap);
            }
            this.cacheMap = registeredMap;
        }
        // Set after any loadFile call, so loader results for this name are taken as the current
        // file's.
        this.currentFileName = fileName;
    }
}
