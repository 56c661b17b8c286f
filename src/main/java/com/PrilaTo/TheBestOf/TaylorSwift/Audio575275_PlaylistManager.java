/*
 * Runs playlist loading, expansion and saving as an IntentService and reports each outcome through
 * local broadcasts. Callers start it with a LOAD, EXPAND, SAVE or CANCEL action. onHandleIntent
 * handles the first three one at a time on the worker thread, while onStartCommand handles CANCEL
 * at once on the main thread by raising the cancelled flag and cancelling the active loader or
 * expander. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and
 * SAVE read, so a load or setCurrentPlaylist must come first. Each step records a PlaylistStatus
 * in a field and in shared preferences, so the static isLoading, isSaving and isExpanding checks
 * work from any context.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio575275_PlaylistManager extends IntentService {

    /**
     * Prefix for the action and broadcast action strings below; getActionPrefix returns it to
     * callers.
     */
    private static final String BASE_ACTION_NAME = "com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.";
    /**
     * Preferences file that holds only the status entry; setStatus writes it and getStatus reads
     * it.
     */
    private static final String PREF_FILE_NAME = "com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    public static final String EXTRA_FILENAME = "com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
     * read it from the main thread while the worker may be assigning it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a single service instance; load, expand and setCurrentPlaylist write
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Package-visible so other classes in the package can build cancel intents; only
     * onStartCommand acts on it.
     */
    static final String ACTION_CANCEL = BASE_ACTION_NAME + "action.CANCEL";

    private static final String BROADCAST_BASE_ACTION_NAME = BASE_ACTION_NAME + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_BASE_ACTION_NAME + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE_ACTION_NAME + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE_ACTION_NAME + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_BASE_ACTION_NAME + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_BASE_ACTION_NAME + "ERROR";

    private static final String ACTION_LOAD = BASE_ACTION_NAME + "action.LOAD";
    private static final String ACTION_EXPAND = BASE_ACTION_NAME + "action.EXPAND";
    private static final String ACTION_SAVE = BASE_ACTION_NAME + "action.SAVE";

    /**
     * Builds an explicit intent for this service. Without the age extra, onHandleIntent would
     * apply a default limit of 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio575275_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // no age limit: load the saved playlist regardless of age

        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and, for a
     * positive limit, the saved timestamp is recent enough; otherwise it returns null with status
     * ERROR_LOADING, STALE or NOT_FOUND, or still LOADING if cancelled. Example: limit 86400000,
     * now 100000000, timestamp 10000000 gives an age of 90000000, so STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the age.
                long currentTimeMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (! playlistLoader.isCancelled() && ! playlistLoader.isFailed()) {
                    long loadedTimeMillisecs = playlistLoader.timestamp;
                    long ageMillisecs = currentTimeMillisecs - loadedTimeMillisecs;
                    if (maxAgeMillisecs > 0L) {
                        // A negative age means the stored timestamp lies in the future, which is
                        // also treated as stale.
                        if (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;        // playlist is too old
                        }
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException notFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return BASE_ACTION_NAME;
    }

    /**
     * Lets package code supply the playlist that EXPAND and SAVE work on without going through a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise a loader wrapping the playlist writes it; success sets SAVED and sends
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            // Set before the write because onDestroy skips cancelling the loader while the status
            // is SAVING, letting a save finish.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent);

                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so once this returns, getStatus called from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_NAME_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the failure status first; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gives UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_NAME_STATUS)) {
            String statusName = sharedPrefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio575275_PlaylistManager() {
        super("Audio575275_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so receivers must register with
        // LocalBroadcastManager in the same process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so saves
        // are allowed to complete.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; status is set before any
     * work so the static queries report progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation, whether the flag, the loader or an expander left from
                    // earlier, turns the outcome into CANCELLED_LOADING and an error broadcast
                    // rather than a not-loaded one.
                    boolean thisMustExitImmediately = (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()));
                    if (thisMustExitImmediately) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Here the status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    if (playlist == null) {
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // If the loader was cancelled, the status is still the LOADING set
                        // above.
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(intentNotLoaded);

                    } else if (playlist != null) {

                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before broadcasting so receivers calling getCurrentPlaylist
                        // already get the new playlist.
                        currentPlaylist = playlist;

                        intentLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(intentLoaded);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Local snapshot of the static field, so later code in this branch keeps working
                // on one playlist.
                Playlist currentPlaylist = Audio575275_PlaylistManager.currentPlaylist;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    String basePlaylistId = currentPlaylist.id;
                    // Absent extras give 0, so callers must supply all four string-array ids for
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean wantToSave = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // Checked before the resource arrays are read, so a cancel raised earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;

                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the base playlist's id and title, and the
                            // lines below copy the rest of its metadata.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // set the properties that will be passed on to the expanded Playlist
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.artist = currentPlaylist.artist;
                                playlistExpander.artworkUri = currentPlaylist.artworkUri;
                                playlistExpander.album = currentPlaylist.album;

                                // now expand with the tracks from the resource arrays
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel raised by onStartCommand or onDestroy while expand was
                    // running.
                    boolean thisMustExitImmediately = (playlistExpander != null && playlistExpander.isCancelled());
                    if (thisMustExitImmediately) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }
                    // On success: status EXPANDED, AudioService notified, current playlist
                    // replaced, expanded id broadcast, then an optional save that moves the status
                    // on to SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);

                        if (expandedPlaylist != null) {
                            Audio575275_PlaylistManager.currentPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }

                        if (wantToSave && expandedPlaylist != null) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        // Reached when the resources were unavailable or the expansion produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist currentPlaylist = Audio575275_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
     * expander while onHandleIntent is still busy. stopSelf then leads to onDestroy, and the
     * intent is still handed to super.onStartCommand as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // An instance field, so a new instance of the service starts with it false.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
