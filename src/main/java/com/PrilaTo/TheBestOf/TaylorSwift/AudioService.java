/*
 * Keeps one MediaPlayer for the current track of the service's playlist and drives it from start
 * commands and from calls by bound screens. A PLAY that names a playlist the service does not hold
 * sends that playlist's load PendingIntent and waits. handOver, posted to the main thread by
 * onPlaylistLoaded or onPlaylistExpanded, then plays the awaited track, and loadFailedReceiver
 * drops the wait if the load fails. Each play releases the old player, builds a new one and
 * prepares it asynchronously; onPrepared starts it, and onCompletion asks the playlist for the
 * next track. Every state change is copied into the playlist and sent as a local broadcast that
 * carries playerType.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: an asset from the playlist's folder, a track the
 * cache holds from its file, anything else from its URL. Reports its state, track, title,
 * position and errors through local broadcasts. Positions and durations are in seconds, -1 when
 * unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped means there is no usable player,
     * though player is only set to null by releasePlayer.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, broadcast and extra name below is this prefix plus a suffix, so senders and
     * receivers must use the full string.
     */
    static final String PREFIX = "com.PrilaTo.TheBestOf.TaylorSwift.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";

    /** The running service, which the playlist managers hand loaded playlists to. */
    private static AudioService running;
    /**
     * Static so that the static handOver can post from whatever thread a playlist manager loads
     * on; every hand-over then runs on the main looper, the same thread as the service's lifecycle
     * calls.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 0 for a stream player; a screen sets it with the playlist it hands over. */
    int playerType;
    private boolean podcastMode;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * play sets this to true only for a URI that is neither an absolute path nor a file: URI.
     * isStreaming also requires a state other than Stopped.
     */
    private boolean streaming;
    private LocalBroadcastManager broadcaster;
    /** A PLAY that waits for its playlist to load: the playlist's id and the track to play. */
    private String awaitedPlaylistId;
    /**
     * Means something only while awaitedPlaylistId is non-null. handOver passes it to play, which
     * ignores an index that the loaded playlist does not have.
     */
    private int awaitedTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published so the static hand-over can reach this instance. onDestroy clears it only if
        // no newer instance has replaced it.
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        broadcaster.unregisterReceiver(loadFailedReceiver);
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as having no action, so the method only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Without a track extra, the playlist's current track is used, or 0 when there is no
            // playlist yet. The current index may be -1, which the else branch below handles.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The service loads only when the PLAY names a playlist other than the one it holds
            // and brings a way to load it. Otherwise the id is ignored and the held playlist
            // plays.
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                awaitedPlaylistId = id;
                awaitedTrackIndex = index;
                // Registered before the load is sent, so a failure that is reported right after
                // the send is still heard.
                awaitLoadFailure(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent can never deliver the playlist, so the wait is
                    // dropped.
                    awaitedPlaylistId = null;
                }
            } else {
                // With no track chosen yet, Play starts at the first track in playing order.
                if (playlist != null && !playlist.isValidIndex(index) && playlist.next(Playlist.SkipReason.MANUAL))
                    index = playlist.getCurrentIndex();
                // Example: with current index -1, next finds no order position (-1) and moves to
                // position 0, the first track in the order. On an empty playlist next returns
                // false, and play does nothing with the invalid index.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous moves the playlist's current index first, and play then loads that track.
            // When it returns false, nothing changes and the current track keeps playing.
            if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false (last track, not repeating all), the command is ignored and
            // the current track goes on.
            if (playlist != null && playlist.next(Playlist.SkipReason.MANUAL)) play(playlist.getCurrentIndex());
        }
        // The system does not recreate the service after killing it; a new command restarts it.
        return START_NOT_STICKY;
    }

    /**
     * Let holders of the service build start intents without reaching the action constants.
     */
    String getPlayAction() { return ACTION_PLAY; }
    String getPauseAction() { return ACTION_PAUSE; }
    String getStopAction() { return ACTION_STOP; }
    String getPreviousAction() { return ACTION_PREVIOUS; }
    String getNextAction() { return ACTION_NEXT; }

    /** A playlist file was loaded: it plays a waiting PLAY, or replaces the one with its id. */
    static void onPlaylistLoaded(final Playlist loaded) {
        handOver(loaded);
    }

    /** A playlist was expanded: it plays a waiting PLAY, or replaces the one with its id. */
    static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    /** A waiting PLAY ends when its playlist manager reports that the load failed. */
    private void awaitLoadFailure(String managerPrefix) {
        // Any earlier registration is dropped first, so at most one wait's filter is registered.
        // With no manager prefix, no failure can be heard, and the wait ends only when the
        // playlist loads or another PLAY replaces it.
        broadcaster.unregisterReceiver(loadFailedReceiver);
        if (managerPrefix == null) return;
        IntentFilter failed = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        failed.addAction(managerPrefix + "broadcast.ERROR");
        failed.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(loadFailedReceiver, failed);
    }

    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either broadcast ends the wait. A later load of that playlist then only replaces a
            // held playlist that has the same id.
            awaitedPlaylistId = null;
            broadcaster.unregisterReceiver(this);
        }
    };

    /**
     * Runs on the main thread, so it does not race onStartCommand or the player callbacks over
     * playlist and the awaited fields. An awaited playlist becomes the service's playlist and its
     * track starts. A new instance with the held playlist's id replaces it quietly and inherits
     * its index and state, so playback goes on. Any other playlist is dropped.
     */
    private static void handOver(final Playlist given) {
        if (given == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // With no service running, the delivered playlist is not kept anywhere.
                if (service == null) return;
                if (given.id != null && given.id.equals(service.awaitedPlaylistId)) {
                    int index = service.awaitedTrackIndex;
                    service.awaitedPlaylistId = null;
                    service.broadcaster.unregisterReceiver(service.loadFailedReceiver);
                    service.setPlaylist(given);
                    service.play(index);
                } else if (service.playlist != null && service.playlist != given && service.playlist.matches(given)) {
                    // An index that the new track list lacks becomes -1. Example: the old list has
                    // 10 tracks with current 8 and the new one has 5, so the current index is -1
                    // while the loaded track keeps playing.
                    given.setCurrentIndex(service.playlist.getCurrentIndex());
                    given.state = service.state;
                    service.playlist = given;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPodcastMode(boolean podcastMode) {
        this.podcastMode = podcastMode;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPaused() { return state == State.Paused; }
    /** Nothing prepared, playing or paused. */
    public boolean isIdle() { return state == State.Stopped; }
    /**
     * Preparing counts as not loaded, because MediaPlayer's position and duration are only valid
     * after preparation.
     */
    public boolean isMediaLoaded() { return player != null && (state == State.Playing || state == State.Paused); }
    /** Playing from the network rather than from an asset or a file. */
    public boolean isStreaming() { return streaming && state != State.Stopped; }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public int getPosition() {
        // Milliseconds are truncated to whole seconds: 61999 ms gives 61.
        return isMediaLoaded() ? player.getCurrentPosition() / 1000 : -1;
    }

    public int getDuration() {
        int millis = isMediaLoaded() ? player.getDuration() : -1;
        // MediaPlayer reports -1 when it knows no duration; that stays -1 here instead of becoming
        // 0.
        return millis >= 0 ? millis / 1000 : -1;
    }

    public void seekTo(int seconds) {
        if (!isMediaLoaded()) return;
        player.seekTo(seconds * 1000);
        // Broadcasts the requested second, not the position the player actually lands on.
        broadcaster.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, seconds));
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the track at index, or resumes it when it is the paused current track. */
    void play(int index) {
        // An invalid index, -1 included, leaves player, state and playlist as they are.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        // Resumes only if the same item still sits at that index. A replaced playlist may hold
        // another track there, and then the track is reloaded from the start.
        if (state == State.Paused && player != null && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The old player is released before the new one is built, so only one MediaPlayer exists.
        // Late callbacks from the old one are ignored by the mp != player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Sources are tried in this order: cached download, then asset, then URI. A cached
            // file wins even for an asset track.
            String cached = cachedFile(currentItem);
            // Reset here so a previous stream does not mark a cached or asset track as streaming.
            streaming = false;
            if (cached != null) {
                player.setDataSource(cached);
            } else if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder audio and uri a.mp3 open audio/a.mp3; with a null or empty
                // folder, a.mp3 is opened alone.
                AssetFileDescriptor file = getAssets().openFd(folder != null && !folder.isEmpty()
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // MediaPlayer allows the caller to close its descriptor once setDataSource has
                // returned.
                file.close();
            } else {
                streaming = !currentItem.uri.startsWith("/") && !currentItem.uri.startsWith("file:");
                player.setDataSource(currentItem.uri);
            }
            setState(State.Preparing);
            broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
            broadcaster.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            // Returns at once. onPrepared, or onError on failure, follows later; until then the
            // state is Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure, such as a missing asset or a bad URI, releases the player and
            // broadcasts an error naming the track.
            fail(getString(R.string.error_playing_track, currentItem.title));
        }
    }

    /** The downloaded file of a track the cache holds, null when it holds none or caching is off. */
    private static String cachedFile(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCacheMap(PlaylistAdapter.CACHE_FILE);
        if (map == null || !CachePreferences.isCacheEnabled() || !map.isInCache(item.uri)) return null;
        String path = map.getFilePath(item.uri);
        // A listed file that has been deleted since falls back to the asset or the URL.
        return new File(path).exists() ? path : null;
    }

    void pause() {
        // Only a playing track pauses; Preparing and Paused are left as they are.
        if (state != State.Playing) return;
        player.pause();
        setState(State.Paused);
    }

    void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        broadcaster.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void setState(State newState) {
        state = newState;
        // Copied into the playlist, so a screen reading the playlist, and a replacing playlist in
        // handOver, see the player's state.
        if (playlist != null) playlist.state = newState;
        broadcaster.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that play or stop has already released and replaced.
        if (mp != player) return;
        mp.start();
        setState(State.Playing);
    }

    /** Goes on by the playlist's advance and repeat modes, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        if (playlist != null && playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC
                && playlist.next(Playlist.SkipReason.COMPLETED)) {
            int index = playlist.getCurrentIndex();
            releasePlayer();
            // Set quietly, with no broadcast, so listeners go straight from Playing to Preparing.
            // Under ONE_TRACK, next(COMPLETED) returns true with the same index, so the same track
            // reloads from its start.
            state = State.Stopped;
            play(index);
        } else {
            // Reached with MANUAL advance, with no playlist, or at the end of the order when not
            // repeating all tracks.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
