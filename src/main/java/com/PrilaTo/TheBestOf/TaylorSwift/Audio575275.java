/*
 * Shows a list of audio tracks with a player bar, and drives playback through a bound
 * AudioService, download state through a bound AudioCacheService, and playlist loading, expanding
 * and saving through Audio575275_PlaylistManager. onCreate builds the playlist from resource
 * arrays or asks the manager for a saved copy. onStart binds both services and registers local
 * broadcast receivers; onStop saves, unbinds and unregisters them. Player broadcasts update the
 * bar. Manager broadcasts replace the playlist field and hand the new list to the player. The
 * cache LOADED broadcast starts a background status sync, and per-track actions arrive as context
 * menu group ids.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player bar buttons and as both track listeners for the
 * PlaylistAdapter built in refreshPlaylistView, so row taps and row context menus come back here.
 * A context menu entry carries the action in its group id and the track index in its item id,
 * which onContextItemSelected decodes.
 */
public class Audio575275 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Request code passed to startActivityForResult when opening the system write-settings screen;
     * onActivityResult acts only on results carrying this code.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These three codes name the kind of sound to set. They are stored in pendingPermissionRequest
     * and also sent as the runtime permission request code, which is why
     * onRequestPermissionsResult can switch on them directly.
     */
    static private final int SET_RINGTONE = 1;
    static private final int SET_NOTIFICATION = 2;
    static private final int SET_ALARM = 3;

    /**
     * Ids for the managed dialogs opened with showDialog; onCreateDialog and onPrepareDialog
     * switch on them to build the progress spinner and the info view.
     */
    static private final int ID_DIALOG_INFO_PROGRESS = 3;
    static private final int ID_DIALOG_INFO = 2;

    /**
     * Static, so every instance reports the same value from isToolbarEnabled.
     */
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the fixed "material" argument.
     */
    private static AndromoActivity.ParentNavigation parentChecker = new AndromoActivity.ParentNavigation();

    /**
     * The list this screen shows. Whole instances replace it: the service's own instance when it
     * matches (onServiceConnected), or a list the manager loaded or expanded. After such a swap,
     * changes made here act on the object the service holds.
     */
    private Playlist playlist;

    /**
     * -1 means not yet resolved; onCreate fills it from AppNames.getDefaultIndex, and the share
     * paths pass it to AppNames.getName when no track text can be built.
     */
    int appTitleResId = -1;

    /**
     *  Service that plays the audio.
     */
    private AudioService audioService;

    /**
     *  Service that caches online audio content.
     */
    private AudioCacheService audioCacheService;

    protected RecyclerView playlistView;
    /**
     * Also read by savePlaybackState to find the first fully visible row, and by
     * refreshPlaylistView to scroll back to it.
     */
    protected LinearLayoutManager playlistLayoutManager;

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the four
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    private TrackInfoLoader trackInfoLoader;

    /**
     *  The connection to the audio playback service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Gets the service out of the binder, marks the connection bound and redraws the controls.
        // It then reconciles the playlists and starts any auto-play request, because playback
        // intents need a live service reference.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackControls();

            // When the service is already paused on this list, the blink restarts so the paused
            // time keeps flashing after a reconnect.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A missing or empty service playlist counts as nothing to keep, so ours is handed
                // over. A non-empty service list that does not match ours is left alone: neither
                // list is replaced.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the playlist already held by the service
                        playlist = servicePlaylist;
                        // playerType is reset and podcast mode is turned off whenever the service's
                        // playlist is set here. Playback then begins only through the explicit
                        // playTrackAt calls below.
                        audioService.playerType = 0;
                        audioService.setPodcastMode(false);

                        // The adapter gets the service's instance too, so the rows follow the
                        // current index the service moves.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set the playlist in the service to be ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPodcastMode(false);
                }

                // A track index from the launching intent wins over the general auto-play flag.
                // Both are cleared once used, so a later rebind after onStop/onStart does not
                // restart playback. For example, AutoPlayTrack=3 plays row 3, and a fresh launch
                // without the extra plays row 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play track number 0
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Set the shuffle and repeat icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Clears the bound flag; the audioService reference itself is kept.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     *  The connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Keeps a reference to the cache service for the sync task and the download actions. The
        // index file name is set before the older per-screen file is merged and deleted, so the
        // merge runs with the current file already chosen.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            // Merge and delete the old saved cache file
            audioCacheService.mergeAndDelete("Audio575275_cache.dat");
        }

        // Clears the bound flag so the next onStart binds again.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;

            trackInfoLoader = null;
        }
    };

    /**
     *  The current service binding status.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is requested until onStop. Together with serviceBound it stops
     * onStart from issuing a second bind, and it lets onStop unbind a request that has not
     * connected yet.
     */
    private boolean serviceBinding = false;

    /**
     *  Whether the cache service is bound.
     */
    private boolean cacheServiceBound;

    /**
     *  The action button to start playback.
     */
    private ImageButton playButton;

    /**
     *  The action button to pause playback.
     */
    private ImageButton pauseButton;

    /**
     *  The seekbar to show the current position and seek if needed.
     */
    private SeekBar seekBar;

    /**
     *  The title of the track being played.
     */
    private TextView titleView;

    /**
     *  The current time text field.
     */
    private TextView currentTimeView;

    /**
     *  Whether the current time view is visible.
     */
    private boolean timeBlinkVisible = false;

    /**
     *  Blinks the current time while paused.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        // Runs on each BlinkTimer tick and toggles the current time view. The flag says what the
        // tick does: with it false, as at start, the first tick hides the time, flips the flag,
        // and the next tick shows it again. Nothing happens before the time view has been looked
        // up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     *  The total time text field.
     */
    private TextView totalTimeView;

    /**
     *  Track info dialog.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is open. It is saved and restored with the other trackInfo fields
     * so the dialog content survives recreation, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog. onPrepareDialog applies it after the description
     * is laid out, and onSaveInstanceState refreshes it from the open dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is set when the info entry is chosen and cleared
     * when the dialog is built, the lookup is cancelled or the asset cannot be opened. Being
     * Parcelable, it is written to the bundle so a recreated screen knows a lookup was pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the screen cancels
     * it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared by isDifferentFromLastBad against a live stream's uri to skip the server query. It
     * is saved and restored under its own bundle key.
     */
    volatile String lastBadUrl;

    /**
     *  The last status text.
     */
    private String statusText;

    /**
     * Created with the activity on the main thread, so runnables posted to it (dialog display,
     * error and reload tasks) touch views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     *  Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {

        // Reads the service position once and reschedules itself 1000 ms later on the seek bar for
        // as long as the service reports playing. The loop ends when playback stops, when the
        // service reference or the seek bar is gone (onStop nulls the seek bar), or when a pause
        // arrives. A position of -1 shows "0:00".
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seconds = audioService.getPosition();

                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    } else {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     *  The broadcast receiver used to provide updated UI from the Audio Service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each broadcast is dropped unless the service is playing a list that matches ours, so events
     * from playback started on another list leave this bar untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.STATE");

                intent.getIntExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that is not an
                // AudioService.State and NullPointerException when the extra is missing.
                switch (AudioService.State.valueOf(state)) {
                    // A new track is loading: the title is taken from the service, the pause
                    // button shows, the blink stops and the time resets to the start.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    // The "no track" text stays as it is; any other title is blanked so a finished
                    // track's name does not linger.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // The pause button hides and the current time starts blinking until the next
                    // Preparing, Stopped or Playing event stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;

                    default:
                }

                // Every state event redraws the rows so per-row play, pause and stop indicators
                // follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.POSITION_CHANGED".equals(action)) {
                // Set the updated seek position
                if (seekBar != null) {
                    // The extra is in seconds, the same unit the seek bar max is set in from
                    // getDuration; it defaults to 0 when absent.
                    int seconds = intent.getIntExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seconds);
                    setCurrentTimeText(TimeFormatter.format(seconds));
                }
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.NOW_PLAYING_TEXT");

                // An empty or missing title becomes the "no track" text. A real title that arrives
                // while the service is stopped is blanked, unless "no track" is already showing.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped) {
                        // Don't use the title yet as it might be from a previous track
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track)))
                                title = "";
                        }
                    }
                }

                setTrackTitle(title);
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.ERROR_MESSAGE");

                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    /**
     * onStart registers nine cache actions for this receiver, but only LOADED is acted on: it
     * marks the cache index ready and starts a sync of the playlist's cache states.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                cacheIndexLoaded = true;
                syncCache();
            }
        }
    }

    /**
     * Reconciles the cache index with the files and the player once both it and the playlist are
     * there.
     */
    private void syncCache() {
        // Both the cache index and a playlist are needed; syncCache is called from the LOADED
        // broadcast and after the manager replaces the list, so whichever arrives second starts
        // the task. The task is stored so onStop can cancel it.
        if (cacheIndexLoaded && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     *  The broadcast receiver used to provide status from the SetRingtone service
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means no request is pending. Otherwise it holds one of SET_RINGTONE, SET_NOTIFICATION or
     * SET_ALARM across the rationale dialog, the system settings screen and the runtime permission
     * prompt.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Index of the track the pending request applies to; -1 when nothing is pending.
     * onRequestPermissionsResult uses it to start the service.
     */
    private int pendingTrackIndex = -1;

    /**
     * Both SetRingtoneService actions are received, and neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update
            } else if ("com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        }
    }

    /**
     *  The broadcast receiver used to provide status from the Playlist Manager service
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True when the track resource arrays need the manager to expand them. It decides whether
     * onCreate loads a saved file, whether onStop saves, and whether onRestart refreshes ads. It
     * is kept across recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Cleared once
     * playback of row 0 or an explicit track has been started through refreshPlaylistView or
     * onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The saved playlist was read. isSamePlaylist is computed before the field is
            // replaced, while matches still compares against the old list; a service with no
            // playlist also counts as the same.
            if ("com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the service is playing the same playlist
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Remember the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace the current playlist with the loaded one
                Playlist newPlaylist = Audio575275_PlaylistManager.getCurrentPlaylist();

                // A null result from the manager leaves the current list, view and service
                // untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes come from the stored preferences, so a loaded file cannot change
                    // the user's shuffle and repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the new list first takes the service's current index and
                    // state, then the cache sync and row redraw run against it, and only then is
                    // it written back to disk.
                    syncServicePlaylist(playlist);
                    syncCache();
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylistToFile();

                    // A service that was on this list, or had none, gets the new instance so both
                    // sides share one object again.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackControls();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            } else if ("com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Remember the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace the current playlist with the expanded one
                Playlist newPlaylist = Audio575275_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    syncCache();
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Stop the loading progress spinner
                stopRefreshSpinner();
            } else if ("com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Determine the type of error
                String errorState = intent.getStringExtra("com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.STATUS");

                // The status must be a PlaylistStatus name. valueOf throws on any other
                // string.
                if (errorState != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorState);

                    // Saving and loading errors change nothing on screen; an expanding error only
                    // stops the spinner so the refresh action becomes usable again.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the loading progress spinner
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     *  The refresh menu item (shows a spinner while the playlist is loading).
     */
    private MenuItem refreshMenuItem;

    /**
     *  Whether the refresh spinner should be started once the menu exists.
     */
    private boolean refreshSpinning;

    /**
     *  Whether the refresh action is shown.
     */
    private boolean refreshPending;

    /**
     *  Sync the cached status of items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set by the cache LOADED broadcast; syncCache waits for it before reading cache entries.
     */
    private boolean cacheIndexLoaded;

    /**
     * Runs the reconciliation off the main thread, reading the activity's playlist and both
     * services through the activity reference, which must be set before execute. It returns
     * whether any cache entry changed, and onPostExecute redraws the rows on the main thread when
     * it did.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio575275 activity;

        @Override
        protected final Object doInBackground(Object... objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasChanges = false;

            // Nothing is checked until both a playlist and the cache service are present;
            // otherwise the result is false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean isCacheEnabled = CachePreferences.isCacheEnabled();
                boolean isPreCacheEnabled = CachePreferences.isAutoDownloadEnabled();

                // With the player bound, the task also fixes the playing, streaming and paused
                // markers, besides the downloaded state.
                if (activity.audioService != null) {
                    // Check if we are playing the same playlist
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is compared in place
                    // of its current item, so rows here are not marked as playing.
                    AudioItem serviceItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSameItem = audioItem.isSameTrack(serviceItem);

                            // Rows whose uri has no cache entry are skipped entirely, including
                            // the playing-status update below.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A download that is recorded but whose file is gone, or that sits
                                // in a disabled cache, is unmarked. For example, with caching
                                // switched off, every downloaded entry loses its flag on the next
                                // sync.
                                if (cacheItem.downloaded) {
                                    if (!(isCacheEnabled && activity.cachedFileExists(cacheItem.filePath))) {
                                        // Media file deleted, update the item status
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isCacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    hasChanges = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // With auto-download on, queued entries start downloading, except
                                // live streams and items that are not cacheable.
                                if (isPreCacheEnabled && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isSamePlaylist || !isSameItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // The current track's marker follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (isSamePlaylist && isSameItem) {
                                // Update the current item playing status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }

                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no playing status on any items
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    // A download whose file is still present and enabled skips the
                                    // change flag below, so an unchanged list returns false and no
                                    // redraw follows.
                                    if (isCacheEnabled && activity.cachedFileExists(cacheItem.filePath))
                                        continue;

                                    // Media file deleted, update the item status
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                        continue;

                                    if (isCacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                hasChanges = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread with the Boolean from doInBackground; the rows redraw only when
         * something changed and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object param) {
            Boolean result = (Boolean) param;

            if (!isCancelled() && result && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     *  Player type.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     *  The toast message currently being shown.
     */
    private Toast toast = null;

    /**
     *  The color of the player controls.
     */
    private int accentColor = -536870913;

    /**
     *  The color of the shuffle and repeat indicators when off.
     */
    private int iconColor = -536870913;

    /**
     *  The player bar background color.
     */
    private int swatchBackgroundColor;

    /**
     *  Which context menu options are shown.
     */
    private boolean showRingtoneMenu = true;
    /**
     * Each flag gates an entry in onCreateTrackContextMenu and is checked again in
     * onContextItemSelected before the action runs.
     */
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /**
     *  Whether to show the share action in the toolbar.
     */
    private boolean showShareAction = true;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * refreshPlaylistView and onServiceConnected first sees both a playlist and the service
     * consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Negative positions are ignored. A valid tap makes that row current and asks the service to
     * play it through playTrackAt.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
            return;

        // Change the current track to this one and start playing
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Group ids encode the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the row index goes into the item id for
     * onContextItemSelected to read back. Invalid indexes get no menu entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, so it does not appear where
            // hasPhoneService reports no phone type.
            if (showRingtoneMenu && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareMenu)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Inflates the player bar and wires its buttons, then sets up the list. Next it restores the
     * track info, status and refresh state from the bundle, reads auto-play extras, then builds or
     * requests the playlist, and applies the theme. The services are bound later in onStart, so
     * audioService is normally still null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title in the toolbar
        setToolbarTitle(R.string.Audio575275_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID: the inflated root keeps the id from its own layout instead of
            // taking a new one from the stub.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Setup the listeners for the action buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton skipPreviousButton = (ImageButton) findViewById(R.id.prev);

        if (skipPreviousButton != null)
            skipPreviousButton.setOnClickListener(this);

        ImageButton skipNextButton = (ImageButton) findViewById(R.id.next);

        if (skipNextButton != null)
            skipNextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // List view of the playlist
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // The row count changing does not resize the list view itself, so the layout can skip a
        // full re-measure on updates.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // Get app title for the default share intent
        if (appTitleResId == -1)
            appTitleResId = AppNames.getDefaultIndex(this);

        // True when a track info lookup was in flight when the state was saved; it shortens the
        // playlist age limit below.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            // Get the track info dialog status
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfo != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the status text previously being shown
            statusText = savedInstanceState.getString("StatusText");

            // The title shown before recreation is put back at once, before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play when started from another activity
        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // -1 when the extra is missing, meaning no specific track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a first launch that did not come from a notification auto-plays; a recreated screen
        // or a notification tap keeps the current playback as it is.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Create the playlist or ask the playlist manager service to load it
        if (!Audio575275_PlaylistManager.isLoading(this)) {
            // Determine if the playlist needs to be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio575275_track_types, R.array.Audio575275_track_files);

            if (playlistExpandable) {
                refreshPending = true;

                // Passed as the maximum age of the saved playlist file: 86,400,000 ms (24 hours)
                // normally, and 0 when the info dialog was showing or a lookup was pending.
                long ageMilliseconds = showingTrackInfo || trackInfoPending ? 0 : 86400000;

                // Load the saved playlist
                Intent playlistIntent = new Intent("com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.action.LOAD",
                        null, this, Audio575275_PlaylistManager.class);

                playlistIntent.putExtra("com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.FILENAME", "Audio575275_playlist.json");
                playlistIntent.putExtra("com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);

                startService(playlistIntent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                // Must stay identical to the id, advance mode and owner class name set in
                // startPlaylistExpand, which builds the same playlist for the manager.
                builder.id = "Audio575275/playlist_1015782_802633_575275";

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio575275_track_files,
                        R.array.Audio575275_track_titles, R.array.Audio575275_track_descriptions,
                        R.array.Audio575275_track_types);

                resourceBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                // A list built straight from resources needs no manager round trip, so the rows
                // appear at once.
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the refresh action depends on whether the arrays need expanding;
            // after recreation the restored values are kept.
            if (savedInstanceState == null) {
                // Determine if the playlist needs to be expanded
                refreshPending = Playlist.isExpandable(this, R.array.Audio575275_track_types, R.array.Audio575275_track_files);
                playlistExpandable = refreshPending;
            }

            // An expansion already running shows the spinner, deferred until the menu item exists
            // if necessary.
            if (Audio575275_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initContentAd();

        // Cache the current rotation
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (disp != null)
            displayRotation = disp.getRotation();

        // Apply the toolbar theme colors
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.initContentAd();
    }

    /**
     * Cancels a running metadata lookup and drops the service reference. The saved bundle keeps
     * its own copy of the pending item for a recreated screen.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a lookup is pending; onCreate treats its absence as no lookup.
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);

        outState.putString("LastBad7Html", lastBadUrl);

        // Flag that we are showing the track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the open dialog; when the dialog is closed it is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Preserve the dialog scroll position
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The deferred spinner, refresh action and expandable flags go into the bundle so the menu
        // looks the same after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshPending);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Preserve the status text as well
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Marks the screen as being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items. A spinner
     * requested before the menu existed starts once the refresh item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();

        mi.inflate(R.menu.audio_list_options_menu, menu);

        // Use the share action if enabled
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                // Always show this item in the action bar
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Use the refresh action
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Checks the radio items that match the stored modes. For example, a stored repeat mode of
     * ONE_TRACK checks repeat_mode_single, and anything but SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode option
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(resId);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Set the repeat mode option
        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = subMenu.findItem(resId);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the options menu. Items not marked handled, including the two shuffle items, are
     * also passed to the superclass, whose result decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
        } else if (itemId == R.id.refresh) {
            // The list position and current track are stored before expansion replaces the
            // playlist, so refreshPlaylistView can scroll back.
            savePlaybackState();

            startPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (itemId == R.id.share) {
            // Create a share intent to share what is playing (or will play next)
            String text = "";

            // With media loaded, the text is the "listening to" line for the now-playing title,
            // followed by the track uri when it has a public URL. Otherwise the list's current
            // track is described with describeTrack. An empty result falls back to the app name.
            if (audioService != null && audioService.isMediaLoaded()) {
                String title = audioService.getNowPlayingText();

                // Share what is currently playing
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null) {
                    if (audioItem.hasPublicUrl()) {
                        if (text.length() > 0)
                            text += " ";

                        text += audioItem.uri;
                    }
                }
            } else {
                // Share what will play next
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        text = describeTrack(audioItem);
                    }
                }
            }

            if (text.length() == 0)
                text = getString(R.string.listening_to, AppNames.getName(this, appTitleResId));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(shareIntent);

            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat changes are applied only when a playlist exists; without one the item falls
            // through to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.stop) {
            // Stop is sent as an intent to the service's own class; with no service bound nothing
            // is sent, but the item still counts as handled.
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }

            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);

            if (!handled)
                return false;
        }

        return true;
    }

    /**
     * Decodes a row action from the menu entry: the group id selects the action and the item id is
     * the track index. An item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int childId = item.getItemId();

        if (childId != -1) {
            int groupId = item.getGroupId();

            // Track info starts with the progress dialog. Its onPrepareDialog calls
            // submitTrackInfo, so the lookup begins once the dialog is being shown.
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(childId);

                    if (audioItem != null) {
                        audioItem.source.isLiveStream();

                        // Show a dialog while getting the info
                        gettingTrackInfo = audioItem;

                        showDialog(ID_DIALOG_INFO_PROGRESS);
                    }
                }

                return true;
            }

            AudioItem audioItem;

            switch (groupId) {
                case 1:
                    // If system settings can already be written, the next step is the storage
                    // permission; otherwise the user is first sent to the write-settings screen,
                    // and onActivityResult resumes the request.
                    if (showRingtoneMenu) {
                        if (canWriteSystemSettings()) {
                            requestRingtonePermission(SET_RINGTONE, childId);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE, childId);
                        }

                        return true;
                    }
                    break;

                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSystemSettings()) {
                            requestRingtonePermission(SET_NOTIFICATION, childId);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION, childId);
                        }

                        return true;
                    }
                    break;

                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSystemSettings()) {
                            requestRingtonePermission(SET_ALARM, childId);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM, childId);
                        }

                        return true;
                    }
                    break;

                case 4:
                    if (showShareMenu) {
                        Intent shareIntent = null;

                        // A missing playlist or row shows an error toast and falls through to
                        // return true below.
                        if (playlist != null) {
                            audioItem = playlist.getItem(childId);

                            if (audioItem != null) {
                                String text = describeTrack(audioItem);

                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppNames.getName(this, appTitleResId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                case 11:
                    // Download the track and play it when done
                    if (playlist != null) {
                        audioItem = playlist.getItem(childId);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from matching and
                            // replacing an earlier one for another track, since PendingIntent
                            // identity includes the request code.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // The play intent is fired when the download finishes. It names the
                            // track index, the playlist id and the manager prefix. It also carries
                            // a PendingIntent that reloads this screen's saved playlist file, so
                            // the service can play the track even if this screen is gone.
                            Intent playIntent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TRACK_INDEX", childId);
                            playIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                                playIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PLAYLIST_ID", currentPlaylist.id);

                            playIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio575275_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TITLE", title);

                            Intent loadIntent = Audio575275_PlaylistManager.createLoadIntent(this, "Audio575275_playlist.json");

                            playIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the service
                                // is started with a DOWNLOAD intent carrying the same autoplay
                                // request.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY_INTENT", autoplayIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                case 12:
                    // Download the track
                    if (playlist != null) {
                        audioItem = playlist.getItem(childId);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent without autoplay starts it.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }

                            Intent downloadIntent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(childId);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Both groups start playback of the chosen row through playTrackAt.
                case 14:
                case 15:
                    // Start playing this item
                    playTrackAt(childId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;

                // Pause and stop act only when the service plays this playlist and the index is
                // its current track.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(childId)) {
                        audioService.playerType = 0;
                        audioService.setPodcastMode(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                        return true;
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(childId)) {
                        audioService.playerType = 0;
                        audioService.setPodcastMode(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);
                        return true;
                    }
                    break;

                case 18:
                    // Reset the playback position
                    if (audioService != null && playlist != null) {
                        // The position is reset when the service is playing this list's chosen
                        // track. The stored progress, keyed by getItemKey, is cleared when the
                        // cache service is bound, even if the track is not playing.
                        boolean reset = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(childId)) {
                            audioService.playerType = 0;
                            audioService.setPodcastMode(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getItemKey(childId), 0);

                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemKey(childId), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the downloaded file
                    if (playlist != null) {
                        audioItem = playlist.getItem(childId);

                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent starts the service to do it.
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Cases that break out, such as a missing row or an unbound service, still report the
            // item as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Chooses the metadata source for the pending item. Live streams are queried remotely unless
     * the last query for that uri failed. Assets are read through a file descriptor under the
     * playlist folder. Other items go through FileMetadataTask. With no pending item, an error
     * task is posted.
     */
    private void submitTrackInfo() {
        AudioItem audioItem = gettingTrackInfo;

        if (audioItem != null) {
            if (audioItem.source.isLiveStream()) {
                // Only query the server if the last query for this stream did not fail
                if (isDifferentFromLastBad(audioItem.uri)) {
                    gettingTrackInfo = audioItem;

                    // The remote task gets the stream uri; its handler receives the result for
                    // this item.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(new PlaybackEventHandlerAlt(this, audioItem));

                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                } else {
                    showTrackInfoDialog(audioItem, StreamInfo.empty());
                }
            } else {
                gettingTrackInfo = audioItem;

                LoadedTrackCallbackAlt trackInfoCallback = new LoadedTrackCallbackAlt(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);

                    trackInfoTask = assetTask;

                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3", and a null or empty folder
                        // uses the uri as is. A request restored while the playlist is still
                        // loading uses the default folder.
                        String fullUri = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullUri)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;

                        gettingTrackInfo = null;

                        if (handler != null)
                            handler.post(new TrackReloadTaskAlt(this, audioItem));
                    }
                } else {
                    FileMetadataTask fileTask = new FileMetadataTask(trackInfoCallback);

                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{audioItem.uri});
                }
            }
        } else {
            if (handler != null)
                handler.post(new TrackInfoErrorTaskAlt(this));
        }
    }

    /**
     * Returns "audio_event", since "Audio".toLowerCase() is "audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio575275_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Clears the lookup state at once, then posts the rest to the main thread, where it closes the
     * progress dialog, fills the trackInfo fields and opens the info dialog.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Remove the progress dialog
                    removeDialog(ID_DIALOG_INFO_PROGRESS);

                    // Compared by identity with StreamInfo.empty(): a null or empty result gives
                    // the item title and no stream section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");

                        // A non-empty stream title goes two line breaks below the item title, as
                        // in "Item", blank line, "Now On Air". Otherwise the item title stands
                        // alone.
                        if (streamInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + streamInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Add the shoutcast data
                        trackInfoShoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }

                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections and shows the title, stream data and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Set the scroll position for a new dialog
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(ID_DIALOG_INFO);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Called once the track info fields are set: new content starts at the top of the dialog.
     */
    void refreshTrackInfo() {
        // Resets the scroll offset that onPrepareDialog applies.
        trackInfoScrollY = 0;
    }

    /**
     * A null uri gives false, so submitTrackInfo shows the empty-info dialog for it. Otherwise it
     * is true unless the uri equals lastBadUrl; with lastBadUrl null, any non-null uri gives true.
     */
    private boolean isDifferentFromLastBad(String trackInfoUri) {
        return trackInfoUri != null && !trackInfoUri.equals(lastBadUrl);
    }

    /**
     * Back from the write-settings screen. If writing is now allowed and a request is pending, the
     * storage permission step continues with the same kind and track; if not, the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound kind stored by requestRingtonePermission. An empty grant
     * array, as when the prompt is interrupted, or a denial starts nothing. The pending fields are
     * cleared afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return defaultEnabled;
    }

    /**
     * A swatch of -1 leaves the player bar background as it is; the accent color is then applied,
     * with -1 again meaning the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            // Set player bar colors
            swatchBackgroundColor = swatchColor;

            LinearLayout playerBar = (LinearLayout) findViewById(R.id.music_controls);

            if (playerBar != null)
                playerBar.setBackgroundColor(swatchBackgroundColor);
        }

        applyToolbarTheme(accentColor);
    }

    /**
     * Picks the accent color and a dimmer icon color, then tints the player controls. The play,
     * pause, skip buttons and the time and title texts take the accent; the shuffle and repeat
     * indicators take the icon color until updateShuffleIcon or updateRepeatIcon retints them for
     * the active mode.
     */
    private void applyToolbarTheme(int accentColor) {
        // -1 means the color is taken from the toolbar theme
        if (accentColor == -1) {
            int toolbarStyleId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            // When the theme has no toolbar style, the accent field keeps its previous value.
            if (toolbarStyleId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        iconColor = this.accentColor;

        // The icon color is derived from the toolbar theme's secondary text color combined with
        // the accent; without a toolbar style it equals the accent.
        int toolbarStyleId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (toolbarStyleId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId), this.accentColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null)
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.pause);

        if (button != null)
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(this.accentColor);

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(this.accentColor);

        button = (ImageView) findViewById(R.id.prev);

        if (button != null)
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.next);

        if (button != null)
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(this.accentColor);
    }

    /**
     * Builds a managed dialog the first time its id is shown; later showDialog calls reuse it
     * until removeDialog, while onPrepareDialog runs on each show. The progress dialog's cancel
     * stops the lookup, and the info dialog's OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case ID_DIALOG_INFO_PROGRESS:
                // Show the progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task if not finished
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackInfo = null;

                            removeDialog(ID_DIALOG_INFO_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            case ID_DIALOG_INFO:
                // Inflated without a parent so the dialog can host it; onPrepareDialog later finds
                // the text views inside this view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is closed
                        showingTrackInfo = false;
                    }
                }).create();

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields. A section shows its
     * heading, divider and text only when its text is non-empty. For the progress dialog, showing
     * it is what starts the metadata lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ID_DIALOG_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // Display the track info
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Artist portion (only if text available)
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Album portion (only if text available)
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Year portion (only if text available)
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Shoutcast portion (only if text available)
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Description portion (only if text available)
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position after setting the text
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly set description
                                // is laid out; scrolling earlier would be limited by the old
                                // content height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case ID_DIALOG_INFO_PROGRESS:
                // Start getting the track info
                submitTrackInfo();
                break;
        }
    }

    /**
     * Records the request, then checks storage permission. When it is missing, either a rationale
     * dialog leads to the system prompt or the prompt appears at once, and the work finishes in
     * onRequestPermissionsResult. When it is granted, the matching sound is set now and the
     * pending fields are cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Remember the request so it can be completed later
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if we need to show the permission request rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still equals requestCode here, so both
                                // request paths report the same code to
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio575275.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            default:
                                // Forget the pending request
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Forget the pending request
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The result is delivered to onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            return;
        }

        switch (requestCode) {
            case SET_RINGTONE:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSystemSettings() {
        // Before Android 6.0 (API 23) there is no separate write-settings grant, so this returns
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request and asks the user to allow writing system settings. The positive button
     * opens the system screen, whose result returns to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS; the negative button or cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Remember the request so it can be completed later
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen to allow modifying system settings
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                        // Must equal the installed application id, the Java package of this class.
                        // Otherwise the screen targets another package.
                        intent.setData(Uri.parse("package:com.PrilaTo.TheBestOf.TaylorSwift"));

                        // The result is handled in onActivityResult
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);

                        break;

                    default:
                        // Forget the pending request
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Forget the pending request
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is available. A
     * device whose type is PHONE_TYPE_NONE returns false, which hides the ringtone entry and
     * blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One listener serves both buttons, so its onClick must tell them apart by the button constant
     * it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks that external storage is mounted, a playlist and a valid row exist, the row is not a
     * live stream, and, for ringtones, that a phone exists. It then passes the item, the playlist
     * folder and the RingtoneManager type to SetRingtoneService. Each failed check shows its own
     * toast.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem sender = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (sender != null) {
                    if (sender.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                    serviceIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.AUDIO_ITEM", sender);
                    serviceIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Builds the share text for a track.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += artist;

                        if (hasAlbum)
                            details += ", " + album;

                        if (hasYear)
                            details += ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details += year;
                    } else {
                        details += album;

                        if (hasYear)
                            details += ", " + year;
                    }

                    title = details + ")";
                }

                text = audioItem.hasPublicUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }

        // Wrapped in listening_to; an empty text stays empty, so the callers name the app instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * sent, so the manager finds it when handling the intent.
     */
    private void savePlaylistToFile() {
        Intent playlistIntent = new Intent("com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.action.SAVE",
                null, this, Audio575275_PlaylistManager.class);

        playlistIntent.putExtra("com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.FILENAME", "Audio575275_playlist.json");

        // Hand the current playlist to the playlist manager (too big for an extra)
        Audio575275_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the list's player state and current
     * index. They go to the activity's own preferences with a blocking commit. refreshPlaylistView
     * reads the row back to restore the scroll.
     */
    void savePlaybackState() {
        if (playlistLayoutManager != null) {
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // Preserve the player state, current track and top list position
            SharedPreferences localPrefs = getPreferences(MODE_PRIVATE);

            if (localPrefs != null) {
                SharedPreferences.Editor localEditor = localPrefs.edit();

                if (localEditor != null) {
                    localEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        localEditor.putString("playerState", playlist.state.name());
                        localEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    localEditor.commit();
                }
            }
        }
    }

    /**
     * Hands the manager an unexpanded list with this screen's id and current modes, plus the
     * resource ids to expand it from. SAVE_AFTER_EXPANDING makes the manager save the result, and
     * PLAYLIST_EXPANDED later swaps it in here.
     */
    private void startPlaylistExpand() {
        Intent playlistIntent = new Intent("com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio575275_PlaylistManager.class);

        // Hands the manager an unexpanded playlist with the same id and modes as onCreate,
        // plus the resource array ids it is built from.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio575275/playlist_1015782_802633_575275";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Hand the unexpanded playlist to the playlist manager
        Audio575275_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575275_track_files);
        playlistIntent.putExtra("com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575275_track_titles);
        playlistIntent.putExtra("com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575275_track_descriptions);
        playlistIntent.putExtra("com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575275_track_types);

        playlistIntent.putExtra("com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.FILENAME", "Audio575275_playlist.json");

        playlistIntent.putExtra("com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        // Start the progress spinner
        startRefreshSpinner();
    }

    /**
     * Start the refresh status spinner (or flag it until the menu exists).
     */
    private void startRefreshSpinner() {
        // Without the menu item the request is only recorded; onCreateOptionsMenu starts the
        // spinner once the item exists.
        if (refreshMenuItem == null)
            refreshSpinning = true;
        else {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            refreshSpinning = false;
        }
    }

    /**
     * Stop the refresh status spinner.
     */
    private void stopRefreshSpinner() {
        // Removing the action view puts the normal refresh icon back; the deferred flag is cleared
        // either way.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        refreshSpinning = false;
    }

    /**
     * Creates the adapter on first use, or swaps the list into the existing one, then scrolls to
     * the saved row. With the service bound, it also handles auto-play. For example, with the
     * service playing another list, isIdle and isPaused are both false, so the requested track is
     * dropped rather than played.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio575275));
        else {
            // Show the new playlist in the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences localPrefs = getPreferences(MODE_PRIVATE);

        if (localPrefs != null) {
            int listIndex = localPrefs.getInt("listIndex", 0);

            if (playlistLayoutManager != null)
                playlistLayoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||. Playback starts when the service is idle, or when
                // it is paused on a different playlist. A service that is playing, or paused on
                // this playlist, is left alone.
                if (audioService.isIdle() || audioService.isPaused() && !isSamePlaylist)
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            } else {
                // Returning here skips the flag reset below; with no pending request there is
                // nothing to clear.
                if (!autoPlayPending)
                    return;

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isIdle() || audioService.isPaused() && !isSamePlaylist)
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own getPreferences file that stores the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.acmeapps.TheBestOf.TaylorSwift.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL when none is saved.
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF when none is saved. A stored name that
     * is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            else if (audioService != null)
                return audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Makes the new playlist follow the track and state of the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new list, nothing happens. A service list that is a
        // different instance and does not match the new list returns early, before the list is
        // handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.trace();

                if (!servicePlaylist.isSame((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service list's current index is kept when the item at that index really
                    // is the service's current item. For example, with index 4 holding the playing
                    // track, the new list is set to 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // Make sure the service track is at the same position
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Otherwise the new list is searched for the playing item, then for
                            // its uri. If both fail, the index is -1, and isValidIndex leaves the
                            // new list's index as it was.
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The service state is copied in every case that reaches here, so state,
                // which savePlaybackState writes out, matches what is actually playing.
                newPlaylist.state = audioService.getState();
            }

            // Handed over even when the service held no list, so the service and this screen share
            // the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * False for a null or empty path or an unbound cache service; otherwise the service turns the
     * stored path into a full path, which is checked on disk.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads refresh on return only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refreshAds();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playerIntent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.audio.action.START", null, this, AudioService.class);

            playerIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PLAYER_TYPE", 0);

            // The bind intent carries the START action and player type 0; the connection callback
            // does the rest once the service is up.
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        // Started as well, so a download outlives the screen.
        if (!cacheServiceBound) {
            startService(new Intent("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.START", null, this, AudioCacheService.class));
            // The flag holds bindService's return value, so a refused bind leaves it false and the
            // next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register the audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register the set ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Register the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction("com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Register the audio cache service receiver
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();

            for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"})
                intentFilter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast." + name);

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Until the player connects, this shows the disabled bar with "no track";
        // onServiceConnected redraws it.
        updatePlaybackControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the playback state as we change activities
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving. It then cancels the sync,
     * unbinds both services, unregisters the four receivers and drops the title view and seek bar.
     * Dropping the seek bar also ends the progress updater loop at its next tick.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Don't save while the playlist manager is already saving
            if (!Audio575275_PlaylistManager.isSaving(this))
                savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called only while bound or binding, because it throws for a connection
        // that is not registered.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reset the player views
        titleView = null;
        seekBar = null;

        // Stop the running spinner
        stopRefreshSpinner();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout through the superclass's no-argument hook; onCreate finds the player
        // bar and list in it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets the Status text.
     *
     * @param title the Status text
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Sets the total time text.
     *
     * @param duration the total time text
     */
    private void setTotalTimeText(String duration) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(duration);
    }

    /**
     * Sets the current time text.
     *
     * @param position the current time text
     */
    private void setCurrentTimeText(String position) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(position);
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Stop the time blinking.
     */
    void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts playing the track at the given position.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPodcastMode(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the title view makes the next setTrackTitle look it up again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackControls();
        }
    }

    /**
     * Handles the player bar. Play starts the list's current index, or 0 without a list. Previous
     * and next go to the service when it is on this list, and otherwise move this list's index and
     * redraw the rows. The indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Set the playlist in the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // With a playlist, its current index is sent; without one, track 0 is
                    // requested.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    // Start playing at the current track index
                    intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    // Move the current index to the previous track
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    // Move the current index to the next track
                    playlist.next(Playlist.SkipReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle through the repeat modes (off, repeat single and repeat all)
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The cycle is OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast naming each new
                // mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Compares with matches rather than identity, so an equal list loaded again still counts. It
     * is false while the service is unbound.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * OFF uses the plain repeat icon in the dimmer icon color. ONE_TRACK uses the repeat-one icon,
     * and ALL_TRACKS the plain icon; both end tinted with the accent by the filter set after the
     * switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer icon color. SHUFFLE keeps the current
     * drawable and tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the list, updates the icon, then saves the name with a
     * blocking commit. A null or empty toast text, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the repeat icon
        updateRepeatIcon(repeatMode);

        // Always remember the last value
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());

                prefsEditor.commit();
            }
        }

        // Display the toast if given one
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Choosing SHUFFLE reshuffles our list each time. The service's list gets the mode too, and is
     * reshuffled only when there is no list here or its order differs from ours. The mode name is
     * then saved with a blocking commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // When the service's playlist has the same order as ours, only ours is reshuffled.
            // Otherwise the service's playlist is shuffled too.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        // Update the shuffle icon
        updateShuffleIcon(shuffleMode);

        // Always remember the last value
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());

                prefsEditor.commit();
            }
        }

        // Display the toast if given one
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * One Toast is reused, so quick successive taps replace the text instead of queuing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Update the playback controls (seekbar, text fields etc).
     */
    private void updatePlaybackControls() {
        // The seek bar is looked up again on each call, since onStop drops it; without one in the
        // layout nothing here changes.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With the service on this list, the bar is enabled and filled from it. Otherwise it
            // is reset to a disabled "no track" state with zero times.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isMediaLoaded()) {
                    // The maximum is the duration in seconds, the same unit the position
                    // broadcasts and getPosition use.
                    seekBar.setMax(audioService.getDuration());

                    // Show the service title unless a title is already shown
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int seconds = audioService.getPosition();

                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    seconds = audioService.getDuration();

                    if (seconds != -1) {
                        setTotalTimeText(TimeFormatter.format(seconds));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second updater, which keeps rescheduling itself while
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on each call. Only user drags seek, and only while the service plays
                // this list; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Update the play and pause button visibility
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Update the play and pause button visibility.
     *
     * @param isPlaying the playing state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing this list; otherwise the play button shows, so
        // exactly one of the two is visible when both exist.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
