/*
 * Drives AudioService directly with start intents and checks what it plays. Playlists are built
 * from two bundled audio assets, the host runs queued work, and main-looper time is moved past
 * each track's two seconds to reach its end. One test walks through the repeat modes; the other
 * sends a play for a different playlist and checks that it waits for that list's load.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final AppHost host = new AppHost();
    private final AudioService service = host.audioService;

    private static Playlist playlist(String id, int size) {
        // Even indices use tone_a.ogg and odd ones tone_b.ogg, each titled "Track i"; the third
        // array is left all null.
        String[] files = new String[size], titles = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = i % 2 == 0 ? "tone_a.ogg" : "tone_b.ogg";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(id, id).expand(files, titles, new String[size], types).build();
    }

    private void play(int index) {
        // Each play uses start id 1, then runs the host so the track is playing before the test
        // goes on.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        host.run();
    }

    /** Lets the current track play to its end (two seconds). */
    private void finishTrack() {
        // 2100 ms passes the 2000 ms length that AppHost gives every track, so exactly one track
        // ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.run();
    }

    @Test
    public void theEndOfATrackGoesOnByTheRepeatMode() {
        Playlist playlist = playlist("p", 2);
        service.setPlaylist(playlist);
        // Track 1 is the last of two, so each mode's next pick shows: ONE_TRACK replays 1,
        // ALL_TRACKS wraps to 0, OFF goes from 0 to 1 and then stops with position -1.
        play(1);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        finishTrack();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Track 1", service.getNowPlayingText());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        finishTrack();
        assertEquals("Track 0", service.getNowPlayingText());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        finishTrack();
        assertEquals("Track 1", service.getNowPlayingText());
        finishTrack();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(-1, service.getPosition());
    }

    /** Track 2 of the list "saved", sent as the screens' PendingIntents send it. */
    private void playSaved() {
        // The load intent travels as a PendingIntent; the play carries the list id and manager
        // prefix so the service can tell this is not the list it plays.
        Intent load = Audio575268_PlaylistManager.createLoadIntent(host.app, "injected.json");
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio575268_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1, load, 0)), 0, 1);
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsLoad() {
        service.setPlaylist(playlist("playing", 2));
        play(0);
        // Its list was never saved: the load fails, and a later load of that list changes nothing.
        playSaved();
        host.run();
        host.showPlaylist(Audio575268_PlaylistManager.class, playlist("saved", 3));
        assertEquals("playing", service.getPlaylist().id);
        assertEquals("Track 0", service.getNowPlayingText());

        // Now the list is saved. Right after the start command the old list still plays, and only
        // after run, once the load is done, does track 2 of "saved" play.
        playSaved();
        assertEquals("playing", service.getPlaylist().id);
        host.run();
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
