/*
 * Runs a playlist screen with transport controls (play, pause, previous, next, a seek bar, shuffle
 * and repeat), while playback itself happens in a separately bound playback service and downloads
 * in a bound cache service. onStart binds both services and registers local broadcast receivers,
 * and onStop undoes all of it. The player's state, position, title and errors, the playlist
 * manager's load and expand results, and the cache index come back through those receivers and
 * update the controls. The playlist is either built from resource arrays in onCreate or loaded and
 * expanded from a JSON file by a manager service, then shared with the playback service and
 * reconciled with the cache index on a background task. Context items per track open a metadata
 * dialog, set a ringtone, notification or alarm sound after settings and storage permission
 * checks, share, or run cache and playback actions; shuffle and repeat modes persist in shared
 * preferences.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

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
 * Implements the playlist adapter's click and menu callbacks itself, so the adapter built in
 * refreshList receives this activity as context and as both listeners. The playlist field and the
 * two service references are the shared state that nearly every handler below reads, always with a
 * null check first.
 */
public class Audio575268 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one navigation helper; isParentReachable
     * asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view cannot be found, so
     * onSaveInstanceState can store it and onCreate can show it again. Several checks compare it
     * with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive a
     * disconnect; every caller checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService for the cache service returns true, and set again on connection;
     * onStop unbinds only while it is set and then resets it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set only by the cache LOADED broadcast. syncCache does nothing until both this flag and a
     * playlist are present, whichever arrives last triggers the sync.
     */
    private boolean cacheIndexLoaded;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is carried through the instance bundle
     * and reset to zero whenever new content is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog is being prepared. It is saved as a parcelable, so a recreated
     * activity can rerun the lookup from onPrepareDialog; showTrackInfo and the cancel paths clear
     * it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoLoader infoTask;
    /**
     * Compared in isNewUrl: a live stream whose URL equals this value skips the remote metadata
     * request and shows empty stream info. Volatile, so a write on one thread is seen by reads on
     * another.
     */
    volatile String lastBadUrl;
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the service connection plays track 0 and then clears it; onCreate
     * starts it as false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu, or null while the menu has not been built or has no
     * refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Whether a refresh spinner is still owed because the menu item did not exist when it was
     * requested. It is stored in the bundle so the spinner reappears after recreation.
     */
    private boolean refreshSpinning;
    /**
     * True only for expandable playlists; it decides whether onCreateOptionsMenu keeps the refresh
     * item at all.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is up and cleared by its OK button or by cancel. It is
     * saved so the dialog's fields and scroll offset survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It can be the very object the playback service holds, since
     * onServiceConnected adopts the service's instance when the two match, so index and state
     * changes on one are seen on the other.
     */
    private Playlist playlist;
    private PendingCacheOp pendingCacheOp;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to AppNames when a share has nothing else to say; -1 means not chosen yet, and
     * onCreate replaces it with the default index.
     */
    int appNameId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index held across the rationale
     * dialog, the system settings screen and the permission prompt; -1 means nothing is pending.
     * Every exit path, whether granted, denied or cancelled, sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. bindRequested
     * keeps onStart and playTrack from binding a second time while a bind is still in flight, and
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; showTrackInfo
     * and the metadata error paths use it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, in refreshList or on service connection, and then reset to -1 so it cannot replay.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the playback service. The binder is expected to be a ServiceBinder whose serviceRef
     * holds the service instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio575268.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio575268.this.serviceBound = true;
            // Controls are refreshed first, so the seek bar, title and buttons reflect whatever
            // the service is already doing before any playlist change below.
            Audio575268.this.updateControls();
            Audio575268.isDebugEnabled();
            // Returning to a paused service that plays this list resumes the blinking elapsed
            // time, matching what the Paused broadcast would do.
            if ((Audio575268.this.audioService != null) && (Audio575268.this.isPlayingThisPlaylist())
                    && (Audio575268.this.audioService.getState() == AudioService.State.Paused)) {
                Audio575268.this.startBlinking();
            }
            // When the service already has a non-empty list that matches ours, the activity adopts
            // the service's instance so both share one object with its current index and state,
            // and the adapter is switched to it. When the service has no list or an empty one,
            // ours is handed over. A non-empty list that does not match stays with the service
            // untouched.
            if ((Audio575268.this.playlist != null) && (Audio575268.this.audioService != null)) {
                Playlist servicePlaylist = Audio575268.this.audioService.getPlaylist();
                if ((servicePlaylist != null) && (0 != servicePlaylist.size())) {
                    if (Audio575268.this.playlist.matches(servicePlaylist)) {
                        Audio575268.this.playlist = servicePlaylist;
                        Audio575268.this.audioService.playerType = 0;
                        Audio575268.this.audioService.setPodcastMode(false);
                        Audio575268.isCacheDebugEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio575268.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio575268.this.audioService.setPlaylist(Audio575268.this.playlist);
                    Audio575268.this.audioService.playerType = 0;
                    Audio575268.this.audioService.setPodcastMode(false);
                }
                Audio575268.isCacheDebugEnabled();
                // Autoplay runs here only after the lists are settled. An explicit track from the
                // intent wins over a pending request, which plays track 0; both flags are cleared
                // so playback is started only once.
                if (Audio575268.this.autoPlayTrack >= 0) {
                    Audio575268.this.playTrack(Audio575268.this.autoPlayTrack);
                    Audio575268.this.autoPlayTrack = -1;
                    Audio575268.this.autoPlayPending = false;
                } else if (Audio575268.this.autoPlayPending) {
                    Audio575268.this.playTrack(0);
                    Audio575268.this.autoPlayPending = false;
                }
            }
            // Repaints the shuffle and repeat icons from the stored modes, replacing the neutral
            // tint that updateThemeColors gave them.
            Audio575268.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // later null checks still pass.
            Audio575268.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service through the same ServiceBinder pattern as the player connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio575268.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio575268.this.cacheBound = true;
            // The cache service is given the shared index file name first, then the name of a file
            // specific to this screen is passed to mergeAndDelete.
            Audio575268.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio575268.this.audioCacheService.mergeAndDelete("Audio575268_cache.dat");
            Audio575268.isCacheDebugEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio575268.this.cacheBound = false;
            // A cache operation waiting on the service is dropped once the service is gone.
            Audio575268.this.pendingCacheOp = null;
            Audio575268.isCacheDebugEnabled();
        }
    };
    /**
     * Toggles the elapsed-time text while playback is paused. INVISIBLE rather than GONE keeps its
     * layout space, so neighbouring views do not shift on each blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until a setter or lookup has found the elapsed-time view.
            if (Audio575268.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Audio575268.this.blinkVisible) {
                    view = Audio575268.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Audio575268.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                // Flipped after each tick, so successive runs alternate between visible and
                // invisible.
                Audio575268.this.blinkVisible = !Audio575268.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays. It re-posts itself only when
     * isPlaying is true, so polling stops by itself on pause or stop and updateControls restarts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio575268.this.audioService != null) {
                if (Audio575268.this.seekBar != null) {
                    int position = Audio575268.this.audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00 instead of being
                    // formatted.
                    if (position != -1) {
                        Audio575268.this.seekBar.setProgress(position);
                        Audio575268.this.setCurrentTimeText(Audio575268.formatTime(position));
                    } else {
                        Audio575268.this.seekBar.setProgress(position);
                        Audio575268.this.setCurrentTimeText("0:00");
                    }
                    if (Audio575268.this.audioService.isPlaying()) {
                        // Posting through the seek bar runs the next tick on the UI thread.
                        Audio575268.this.seekBar.postDelayed(Audio575268.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio575268.isDebugEnabled();
            }
        }
    };

    /**
     * Builds the "listening to" share message. With title "T", artist "A", no album and year "Y"
     * it gives "T (A, Y)", and with album "B" only it gives "T (B)". When the item has a public
     * URL, the URI is appended after a space. With no title the URI alone is used, and with
     * neither the message is empty, so that the callers name the app instead.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details come in the order artist, album, year, joined by ", ". Title "T" with
                // artist "A", album "B" and year "Y" gives "T (A, B, Y)"; with year "Y" only it
                // gives "T (Y)"; with none of the three the title stays "T".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A public URL is appended after a space: title "T" and uri "U" give "T U".
                // Without a public URL the title text alone is used.
                text = item.hasPublicUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format string; an empty one stays
        // empty so callers can tell that nothing was found and fall back to the app name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Continues a sound request once settings access is granted. It records the pending request,
     * then shows a rationale dialog, or asks the system for storage access, or, when access is
     * already held, starts the ringtone service at once. The system prompt's answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        // Stored before any branch, because the dialog listeners and the permission callback need
        // these values after this method returns.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        int storagePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says an explanation should be
            // shown; otherwise the prompt is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showAlertDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only the positive button continues to the system prompt, reusing the
                                // saved request code so that onRequestPermissionsResult can map it
                                // back to a ringtone type.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Audio575268.this.pendingRequestCode = -1;
                                        Audio575268.this.pendingTrackIndex = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio575268.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio575268.this.pendingRequestCode);
                                        return;
                                    }
                                    // Any other button value is treated like cancel and abandons
                                    // the request.
                                    default: {
                                        Audio575268.this.pendingRequestCode = -1;
                                        Audio575268.this.pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside touch also
                                // abandons the request.
                                Audio575268.this.pendingRequestCode = -1;
                                Audio575268.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Request codes 1, 2 and 3 map to the RingtoneManager types ringtone, notification and
        // alarm, and onRequestPermissionsResult repeats the same mapping. Any other code drops
        // the pending action without starting anything.
        int ringtoneType;
        switch (requestCode) {
            case 3: {
                ringtoneType = RingtoneManager.TYPE_ALARM;
                break;
            }
            case 2: {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                break;
            }
            case 1: {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                break;
            }
            default: {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
                return;
            }
        }

        // Both pending values go back to -1 once the service start has been requested.
        this.startSetRingtoneService(trackIndex, ringtoneType);
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Fills the track info fields from the item and optional stream metadata. Artist, album and
     * year are always set to empty here, so the dialog shows only the title, the stream section
     * and the description.
     */
    private void applyTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String metadataText;
        // StreamInfo.empty() is compared by identity, so only that exact instance counts as no
        // metadata.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getStreamTitle().length() > 0) {
                // With item title "Song" and stream title "Live" the dialog title becomes "Song",
                // a blank line, then "Live", using the platform line separator; an empty stream
                // title leaves just "Song".
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getStreamTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }

            // Any non-zero online value counts as online.
            int statusStringId = streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            StringBuilder streamInfoString = new StringBuilder();
            streamInfoString.append(this.getString(statusStringId));
            streamInfoString.append(lineSeparator);
            // Each statistic takes its own line; current and unique listeners share one format
            // string.
            streamInfoString.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)));
            streamInfoString.append(lineSeparator);
            streamInfoString.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)));
            streamInfoString.append(lineSeparator);
            streamInfoString.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)));
            streamInfoString.append(lineSeparator);
            streamInfoString.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)));
            metadataText = streamInfoString.toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            metadataText = "";
        }

        this.trackInfoShoutcast = metadataText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Entry point for finished lookups. The task and pending item are cleared first, so a later
     * save or recreation does not restart the lookup. The dialog work is posted to the handler so
     * it runs on the main thread after the callback returns.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.infoTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog; removeDialog also discards it, so the next
                    // lookup builds a fresh one through onCreateDialog.
                    Audio575268.this.removeDialog(3);
                    Audio575268.this.applyTrackInfo(audioItem, streamInfo);
                    Audio575268.this.trackInfoScrollY = 0;
                    Audio575268.this.showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies the fields just set
                    // into the dialog's views.
                    Audio575268.this.showDialog(2);
                    Audio575268.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Called once the track info fields are set: new content starts at the top of the dialog.
     */
    void refreshTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    // Entry point for the track info callbacks once the metadata task has finished.
    static void deliverTrackInfo(Audio575268 activity, AudioItem audioItem, StreamInfo streamInfo) {
        activity.showTrackInfo(audioItem, streamInfo);
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the secondary tint, SHUFFLE keeps the current drawable
     * and uses the primary tint, and any other value falls back to the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, repaints the icon,
     * persists the choice and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Choosing SHUFFLE reorders the local list right away; SEQUENTIAL only changes the
                // mode field.
                this.playlist.shuffle();
            }
        }

        Playlist audioPlaylist;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no local list or its order
            // differs from the local one, so a list that already has the new order is not shuffled
            // a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !audioPlaylist.hasSameOrder(this.playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back by getShuffleMode with valueOf, so
                // renaming an enum constant would make stored values throw
                // IllegalArgumentException. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local list, repaints, stores it under
     * REPEAT_MODE and shows the message only when it is non-null and non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences pref = this.getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * outside touches go to the cancel listener.
     */
    private void showAlertDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause share one slot, so one is visible and the other gone whenever both views
     * exist. Pause shows only when the caller says playing and the service is on this list, so
     * playback of another list leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean shouldRefreshControls() {
        return true;
    }

    /**
     * Turns a cache-relative name into a path through the cache service and checks that the file
     * exists. It returns false without a bound service or with a null or empty name; CacheSyncTask
     * calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL is never new; any other URL is new unless it equals lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    private static String formatTime(int seconds) {
        return TimeFormatter.format(seconds);
    }

    /**
     * Records the request, then explains why settings access is needed. OK opens the system screen
     * that grants this app write-settings access with request code 50, and onActivityResult picks
     * the request up again from there; cancel or dismissal drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showAlertDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio575268.this.pendingRequestCode = -1;
                        Audio575268.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.PrilaTo.TheBestOf.TaylorSwift"));
                        Audio575268.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio575268.this.pendingRequestCode = -1;
                        Audio575268.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio575268.this.pendingRequestCode = -1;
                Audio575268.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its place. If the
     * service holds a different object that matches neither the current list nor the new one, the
     * method returns and the service keeps its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // When the service already holds the current list object, the new list's index is
                // left as it is.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only while it still points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // object, then by URI. Example: a service index of -1 with the current item
                    // found at position 6 of the new list gives 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is applied only if the new list accepts it, so a failed search
                    // leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list and the early
                // return was not taken.
                newPlaylist.state = this.audioService.getState();
            }
            // Also reached when the service had no list at all, in which case the new one is
            // simply installed.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * A single Toast is reused, so rapid toggles replace the message instead of queueing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Resolves primary and secondary colors, then tints every transport control. A color of -1
     * asks for the toolbar theme's text color; if no toolbar theme exists, the primary color keeps
     * its previous value. The secondary color defaults to the primary and is derived from it when
     * a theme exists.
     */
    private void updateThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the secondary tint here; updateModeIndicators later applies
        // the tint for the active mode.
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks run in this order, each failing with a long toast: external
     * storage mounted, playlist present, index valid, not a live stream, and telephony present for
     * ringtone type 1.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // The storage state is compared with the mounted value, so any other state stops here with
        // a toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the sound type;
                    // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Plays one track through the service. The local index moves even with no service attached,
     * but the service is contacted only when the adapter has an item at that index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            // The service is given this list and set to the plain player type with podcast mode
            // off before the play action is sent.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setPodcastMode(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TRACK_INDEX", index);
            // Started, not only bound, so playback continues after onStop unbinds.
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.titleView = null;
            // Without a binding the controls are updated later by onServiceConnected instead of
            // here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static boolean isCacheDebugEnabled() {
        return false;
    }

    private static String getEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the RingtoneManager types ringtone, notification and alarm are accepted. Anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return this.getString(nameId);
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state still holds the
     * last title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it as JSON.
     * The playlist description is handed over through the manager's static setCurrentPlaylist
     * before the service starts, since the intent carries only resource ids and the file name. The
     * spinner shown here is hidden by the EXPANDED broadcast or by an ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio575268_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // onCreate uses the same id for the list it builds from resources.
        expander.id = "Audio575268/playlist_1015782_802633_575268";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio575268_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575268_track_files);
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575268_track_titles);
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575268_track_descriptions);
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575268_track_types);
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.PlaylistManager.extra.FILENAME", "Audio575268_playlist.json");
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Binds the current list to the RecyclerView, restores the scroll position and runs any
     * pending autoplay. It needs playlistView, so it does nothing before onCreate has found it.
     */
    private void refreshList() {
        if (this.playlistView == null) {
            return;
        }

        if (this.playlistView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context and both listeners;
            // later calls only swap the list.
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio575268));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Position saved by saveListState; 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||: the track starts when the service is idle, or when it
                // is paused on a different list. Anything playing, or paused on this list, is left
                // alone.
                if (this.audioService.isIdle() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Cleared whether or not it played, so the intent's track is tried only once.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * This one file holds the shuffle and repeat modes; list position and track go to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.ExampleStudio.TheBestOf.TaylorSwift.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF as the default when nothing was stored. The list and service
     * are consulted only when no preferences object is returned. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, plus the list's state name and current index, to this
     * activity's preferences. onPause calls it, and so does the refresh action before expanding.
     */
    void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list; 0 is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for nearly all UI updates: the service must exist and its list must match the one on
     * screen.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Used to hide the ringtone entry from the context menu and to refuse ringtone type requests
     * on devices that report PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing manager is treated as a device with
        // telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item already exists, a ProgressBar replaces its icon now. Otherwise
     * refreshSpinning records the request, and onCreateOptionsMenu calls back here once the item
     * exists.
     */
    private void showRefreshSpinner() {
        boolean spinnerPending;
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(new android.widget.ProgressBar(this));
            spinnerPending = false;
        } else {
            spinnerPending = true;
        }
        this.refreshSpinning = spinnerPending;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Removing the action view restores the item's normal icon.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }

        this.refreshSpinning = false;
    }

    /**
     * Rebuilds the transport area from the service. When the service plays this list, the seek bar
     * is enabled, sized to the duration, positioned, and polled each second while playing;
     * otherwise every control returns to the no-track state.
     */
    private void updateControls() {
        // Looked up on every call because onStop drops the reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isMediaLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is filled in only when none is shown or it still reads no_track,
                    // so a title set by a broadcast is not overwritten.
                    if (this.titleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second progress loop.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Replaced on each call. A user drag seeks only while this list is the service's;
                // the time label follows the thumb either way. Programmatic progress changes are
                // ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio575268.this.audioService != null) {
                            if (Audio575268.this.isPlayingThisPlaylist()) {
                                Audio575268.this.audioService.seekTo(progress);
                            }
                            Audio575268.this.setCurrentTimeText(Audio575268.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            // Rows are redrawn after the reset.
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the list to JSON through the playlist manager, handing the object over through the
     * manager's static slot before starting it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.action.SAVE", null, this,
                Audio575268_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.PlaylistManager.extra.FILENAME", "Audio575268_playlist.json");
        Audio575268_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Forces the time view back to visible, so stopping mid-blink cannot leave it hidden; it does
     * nothing until the view has been looked up.
     */
    void stopBlinking() {
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes from preferences and repaints their icons.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        Audio575268.getEvent();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id names the action and the item id carries the track
     * index, which onContextItemSelected decodes: group 6 is track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so it is hidden on devices without it.
            if ((this.ringtoneEnabled) && (this.hasTelephony())) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio575268_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. With access granted, a saved request continues to the
     * storage check; without it, the request is dropped. Every code is still passed on to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    this.checkStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons. Play, pause and stop go to the service as started intents,
     * and without a service reference these buttons do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio575268.getEvent();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another list, previous and next only move this list's
                // selection and redraw the rows; with no list a toast explains.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.SkipReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between the two shuffle modes based on the stored value.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Example: from
                // ONE_TRACK a tap selects ALL_TRACKS and shows repeating_all_songs.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles an item chosen from a track's context menu. The group id picks the action and the
     * item id is the track index; an item id of -1 and unknown groups go to the superclass. Group
     * 6 opens track info, groups 1 to 3 set a sound, 4 shares, and 11 to 19 are cache and playback
     * actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                // The label lets inner cases use break groups to skip the analytics lines and
                // reach the final return true, while a plain break in the inner switch reaches the
                // analytics calls.
                groups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // Write-settings access comes first and storage access second, in
                            // checkStoragePermission. Without write access, the request code and
                            // track travel through the settings screen in the pending fields.
                            if (this.canWriteSettings()) {
                                this.checkStoragePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkStoragePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkStoragePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = this.buildShareText(selected);
                                    // An empty share text falls back to listening_to with the app
                                    // name.
                                    String shareText = text.length() == 0
                                            ? this.getString(R.string.listening_to, AppNames.getName(this, this.appNameId))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            // No intent means a toast was already shown; the case then breaks out
                            // to the final return true.
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Downloads the track and plays it when the download is done. Only
                            // cacheable, non-live items qualify; others skip to the final return.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.source.isLiveStream()) {
                                        // Each PendingIntent gets a fresh request code from
                                        // RequestCodes.next(). PendingIntents with the same
                                        // request code and an equal intent are treated as one by
                                        // the platform, so reusing a code would let one download's
                                        // play or load intent stand in for another's.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        // The play intent carries the track index, player type,
                                        // playlist id, the manager's action prefix, the title when
                                        // present, and a pending intent that loads the saved JSON
                                        // list.
                                        Intent playIntent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio575268_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio575268_PlaylistManager.createLoadIntent(this,
                                                "Audio575268_playlist.json");
                                        playIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // a DOWNLOAD intent starts it with the autoplay intent
                                            // attached.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selected.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when getService returned null.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Downloads without playing, with the same eligibility as group 11.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.source.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling needs the bound cache service; without it the item is
                            // left alone.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Both groups simply play the selected track.
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            // Pause and stop apply only when the selected row is the current track
                            // of the list the service plays.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 0;
                                    this.audioService.setPodcastMode(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                                            this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 0;
                                    this.audioService.setPodcastMode(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                                            this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Restarts from the beginning. For the playing track the service seeks
                            // to 0 and the stored progress is reset; for any other track only the
                            // stored progress is reset, which needs the bound cache service.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.matches(this.audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 0;
                                        this.audioService.setPodcastMode(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress2(this.playlist.getItemKey(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress2(this.playlist.getItemKey(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the cached file, directly when bound or through a DELETE
                            // intent otherwise.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.FROM_URI", selected.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Only group 11 after a download request and groups 14 and 15 reach these
                        // analytics calls.
                        Audio575268.getEvent();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.source.isLiveStream();
                    // onPrepareDialog reads pendingItem when dialog 3 is shown and starts the
                    // matching lookup there.
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }
            // Every item with a valid id that reaches here counts as handled, even when nothing
            // was done.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls, restores saved state, and starts the playlist either through the manager
     * or from resources. Binding and receiver registration happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The services' local broadcasts are registered through this manager in onStart.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio575268_activity_title);
        // The controls layout must be inflated before the buttons below are looked up.
        // setInflatedId(View.NO_ID) leaves the inflated root with its own layout id.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip a full relayout
        // on item updates.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppNames.getDefaultIndex(this);
        }

        boolean restoringInfo;
        if (savedInstanceState != null) {
            // Restores the dialog flags and fields written by onSaveInstanceState under the same
            // keys.
            restoringInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running counts as showing info, which later forces a max age of 0.
            if (this.pendingItem != null) {
                restoringInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown right away, before the service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Read once here; refreshList or onServiceConnected consumes it.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // There are three start-up paths. An expandable playlist is loaded from its JSON file by
        // the manager service, with the result arriving as a broadcast. A fixed playlist is built
        // synchronously from resources. While the manager is still loading, no load is started
        // again and nothing is built; expandability is then recomputed only on a fresh start
        // because a restored bundle carries it.
        if (!Audio575268_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio575268_track_types,
                    R.array.Audio575268_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours. When the track info dialog is shown or being restored,
                // 0 is passed instead.
                long maxAge = !this.showingTrackInfo && !restoringInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.action.LOAD",
                        null, this, Audio575268_PlaylistManager.class);
                loadIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.PlaylistManager.extra.FILENAME",
                        "Audio575268_playlist.json");
                loadIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The result arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED,
                // which makes the receiver call expandPlaylist.
                this.startService(loadIntent);
            } else {
                // A non-expandable list is built here from the four resource arrays with the
                // stored modes and shown immediately.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio575268/playlist_1015782_802633_575268";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio575268_track_files,
                        R.array.Audio575268_track_titles, R.array.Audio575268_track_descriptions,
                        R.array.Audio575268_track_types);
                resourceExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio575268_track_types, R.array.Audio575268_track_files);
            }
            // Shows the spinner again if an expansion is still running.
            if (Audio575268_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.initContentAd();
        // The default display's rotation is kept in displayRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's colors; onToolbarSwatchReady later supplies the swatch's
        // foreground color.
        this.updateThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while info loads;
        // any other id goes to the superclass.
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio575268.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio575268.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the lookup and discards the dialog so the next
                        // request builds a new one; with no task running the dialog just closes.
                        if (Audio575268.this.infoTask != null) {
                            Audio575268.this.infoTask.cancel(true);
                            Audio575268.this.infoTask = null;
                            Audio575268.this.pendingItem = null;
                            Audio575268.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item always shows in the action bar with its icon;
        // otherwise it is removed.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists, and a spinner requested before
        // the menu was built is shown now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdManager.initContentAd();
    }

    @Override
    protected void onDestroy() {
        // Any running lookup is cancelled, then the pending item and the service reference are
        // dropped.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expansion, so refreshList can restore it
                // when the new list arrives.
                this.saveListState();
                this.expandPlaylist();
                Audio575268.getEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String listeningToMessage = "";
                // With media loaded, the service's now-playing text is used unless it is empty or
                // no_track, and the current item's public URL is appended after a space. Without
                // loaded media, the list's current item goes through buildShareText.
                if ((this.audioService != null) && (this.audioService.isMediaLoaded())) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(this.getString(R.string.no_track)))) {
                        listeningToMessage = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasPublicUrl()) {
                        if (listeningToMessage.length() > 0) {
                            listeningToMessage = listeningToMessage + " ";
                        }

                        listeningToMessage = listeningToMessage + audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    listeningToMessage = this.buildShareText(this.playlist.getCurrentItem());
                }

                // Nothing to share falls back to listening_to with the app name.
                String shareText = listeningToMessage.length() == 0
                        ? this.getString(R.string.listening_to, AppNames.getName(this, this.appNameId))
                        : listeningToMessage;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores list position and state each time the screen leaves the foreground.
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the metadata lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs only while showingTrackInfo is set and the dialog's view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a rule and a text; all three become GONE when the
                // field is null or empty, so the layout closes the gap.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio575268.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // A live stream starts a RemoteMetadataTask only for a URL that differs from lastBadUrl;
            // otherwise empty stream info is shown at once. Asset tracks are opened relative to
            // the playlist folder, and other tracks are read by URI.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (this.isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        // The lookup runs as a RemoteMetadataTask on the stream URI and reports to
                        // a PlaybackEventHandler bound to this item.
                        PlaybackEventHandler callback = new PlaybackEventHandler(this, item);
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // Non-live items share one callback whether read from an asset or from a file or
                // URI.
                LoadedTrackCallback callback = new LoadedTrackCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : Playlist.ASSET_FOLDER;
                        // Folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                        // folder uses the uri as is, and a request restored while the playlist is
                        // still loading uses the default folder.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened ends the lookup, and a TrackReloadTask
                        // for the item is posted to the main thread.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackReloadTask(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(callback);
                this.infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item, TrackInfoErrorTask is posted instead.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item matching the stored shuffle mode, and below the one matching the
        // stored repeat mode, each time the menu opens; any repeat value other than ONE_TRACK or
        // ALL_TRACKS checks off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones checkStoragePermission passes and map to the same sound types.
        // A denial does nothing; either way the pending request is cleared afterwards.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array means the request was interrupted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (this.playlistExpandable) {
            AdManager.refreshAds();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live view only
     * while the dialog is showing; otherwise it is not written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the four local receivers, each only once; onStop undoes
     * all of it. The controls are refreshed at the end from whatever state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START action is sent with the bind; bindRequested keeps a bind still in progress
        // from being repeated.
        if ((!this.serviceBound) && (!this.bindRequested)) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.PrilaTo.TheBestOf.TaylorSwift.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            // Started as well, so a download outlives the screen.
            this.startService(new Intent("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.action.START", null, this, AudioCacheService.class));
            // Flag value 1 is Context.BIND_AUTO_CREATE. cacheBound records whether bindService
            // accepted the request, and onServiceConnected sets it again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        if (this.audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and errors.
            IntentFilter filter = new IntentFilter("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.STATE_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.POSITION_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.TRACK_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // Registers each cache broadcast action from its suffix.
            for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
                filter.addAction("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast." + name);
            }
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        this.updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving.
        if ((this.playlistExpandable) && (!Audio575268_PlaylistManager.isSaving(this))) {
            this.savePlaylist();
        }

        // A running cache sync is cancelled; its loop checks isCancelled before each track, and a
        // cancelled AsyncTask does not run onPostExecute.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding resets both flags so that onStart() binds again. A bind still pending, or
        // one whose service disconnected, is unbound too.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioCacheServiceReceiver != null) {
            // Receivers are unregistered and nulled so the next onStart registers them again.
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are forgotten so later lookups find the current views.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * A background of -1 leaves the controls' background as is; the foreground goes to
     * updateThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        this.updateThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED replace the list and sync it with the
     * service, the cache and the screen; NOT_LOADED starts an expansion; an ERROR carrying
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean attachToService = true;
            if (loaded) {
                // Decided before the list is replaced: the new list is attached to the service
                // unless there is no service or the service holds a list that does not match.
                if (Audio575268.this.audioService == null
                        || Audio575268.this.audioService.getPlaylist() != null
                        && !Audio575268.this.audioService.getPlaylist().matches(Audio575268.this.playlist)) {
                    attachToService = false;
                }
                // Modes come from preferences and override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Audio575268.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio575268.this.getShuffleMode();
                Playlist loadedPlaylist = Audio575268_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio575268.this.playlist = loadedPlaylist;
                    Audio575268.this.playlist.repeatMode = repeatMode;
                    Audio575268.this.playlist.shuffleMode = shuffleMode;
                    Audio575268.this.syncServicePlaylist(Audio575268.this.playlist);
                    Audio575268.this.syncCache();
                    Audio575268.this.refreshList();
                    Audio575268.this.updateModeIndicators();
                    // The freshly loaded list is written back through the manager.
                    Audio575268.this.savePlaylist();
                    if (attachToService) {
                        // Runs only when attachToService is true, which required audioService to
                        // be non-null above.
                        Audio575268.this.audioService.setPlaylist(Audio575268.this.playlist);
                        Audio575268.this.audioService.playerType = 0;
                    }
                    Audio575268.shouldRefreshControls();
                    Audio575268.this.updateControls();
                    Audio575268.isDebugEnabled();
                    if (Audio575268.this.audioService != null && Audio575268.this.isPlayingThisPlaylist()
                            && Audio575268.this.audioService.getState() == AudioService.State.Paused) {
                        Audio575268.this.startBlinking();
                    }
                    Audio575268.isCacheDebugEnabled();
                }
                return;
            }
            if ("com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the list is expanded instead.
                Audio575268.this.expandPlaylist();
                return;
            }
            if ("com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio575268.this.audioService == null
                        || Audio575268.this.audioService.getPlaylist() != null
                        && !Audio575268.this.audioService.getPlaylist().matches(Audio575268.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio575268.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio575268.this.getShuffleMode();
                Playlist expandedPlaylist = Audio575268_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio575268.this.playlist = expandedPlaylist;
                    Audio575268.this.playlist.repeatMode = repeatMode;
                    Audio575268.this.playlist.shuffleMode = shuffleMode;
                    Audio575268.this.syncServicePlaylist(Audio575268.this.playlist);
                    Audio575268.this.syncCache();
                    Audio575268.this.refreshList();
                    Audio575268.this.updateModeIndicators();
                    if (attachToService) {
                        Audio575268.this.audioService.setPlaylist(Audio575268.this.playlist);
                        Audio575268.this.audioService.playerType = 0;
                    }
                    Audio575268.isCacheDebugEnabled();
                }
                // The spinner is hidden even when the manager returned no list.
                Audio575268.this.hideRefreshSpinner();
                return;
            }
            if (!"com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name the enum does not know.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio575268.this.hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Only the LOADED action matters here: it marks the cache index ready and runs syncCache,
     * which waits for this flag.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio575268.isCacheDebugEnabled();
            if ("com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio575268.this.cacheIndexLoaded = true;
                Audio575268.this.syncCache();
            }
        }
    }

    /**
     * Reconciles the cache index with the files and the player once both it and the playlist are
     * there.
     */
    private void syncCache() {
        if (this.cacheIndexLoaded && this.playlist != null) {
            this.cacheSyncTask = this.new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Ignores every player broadcast unless the service plays this list, so playback of another
     * list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio575268.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.STATE");
                intent.getIntExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the progress display.
                    case Preparing:
                        if (Audio575268.this.audioService != null) {
                            Audio575268.this.setTrackTitle(Audio575268.this.audioService.getNowPlayingText());
                        }
                        Audio575268.this.updatePlayPauseButtons(true);
                        Audio575268.this.stopBlinking();
                        if (Audio575268.this.seekBar != null) {
                            Audio575268.this.seekBar.setProgress(0);
                        }
                        Audio575268.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and clears the title to empty unless it already
                    // reads no_track.
                    case Stopped:
                        Audio575268.this.resetSeekBar();
                        Audio575268.this.updatePlayPauseButtons(false);
                        Audio575268.this.stopBlinking();
                        if (Audio575268.this.statusText != null
                                && !Audio575268.this.statusText.equals(Audio575268.this.getString(R.string.no_track))) {
                            Audio575268.this.setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the controls, which also restarts the one-second progress
                    // loop.
                    case Playing: {
                        Audio575268.shouldRefreshControls();
                        Audio575268.this.updateControls();
                        Audio575268.this.updatePlayPauseButtons(true);
                        Audio575268.this.stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the blinking elapsed time.
                    case Paused:
                        Audio575268.this.updatePlayPauseButtons(false);
                        Audio575268.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = Audio575268.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio575268.this.seekBar != null) {
                    int position = intent.getIntExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.SEEK_POSITION", 0);
                    Audio575268.this.seekBar.setProgress(position);
                    Audio575268.this.setCurrentTimeText(Audio575268.formatTime(position));
                    return;
                }
                Audio575268.isDebugEnabled();
                return;
            }
            if ("com.PrilaTo.TheBestOf.TaylorSwift.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio575268.isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text while the service is
                // stopped and a real title is showing becomes empty. Example: stopped with title
                // "Song", text "Song" arrives, and the title becomes "".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio575268.this.audioService != null
                            && Audio575268.this.audioService.getState() == AudioService.State.Stopped
                            && Audio575268.this.statusText != null
                            && !Audio575268.this.statusText.equals(Audio575268.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio575268.this.getString(R.string.no_track);
                }
                Audio575268.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.PrilaTo.TheBestOf.TaylorSwift.broadcast.TRACK_CHANGED".equals(action)
                    && "com.PrilaTo.TheBestOf.TaylorSwift.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in place of the title.
                String error = intent.getStringExtra("com.PrilaTo.TheBestOf.TaylorSwift.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio575268.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache entry of every track in the list on a background thread and reports
     * whether anything changed. activity must be set before execute, as syncCache does; the task
     * reads the activity's fields from that thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio575268 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Nothing is done without a list or a bound cache service, and changed stays false.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isServicePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // and the isServicePlaylist checks below keep any track from being treated as
                    // current.
                    AudioItem currentItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each track, so cancelling in onStop ends
                    // it early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A downloaded entry whose file is gone, or any downloaded entry
                                // while caching is off, is marked not downloaded. Example: flag
                                // set and cache disabled gives setDownloaded false and changed
                                // becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With auto download on, a queued, cacheable, non-live track
                                // starts downloading.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isServicePlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING status on a track that is not the
                                    // service's current one is set to STOPPED.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched otherwise.
                            if (isServicePlaylist && isCurrentTrack) {
                                CacheItem.Status newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded-file checks run.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;
            if (!this.isCancelled() && changedResult && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
