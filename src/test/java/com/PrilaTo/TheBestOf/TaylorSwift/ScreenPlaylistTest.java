/*
 * Robolectric tests that build each playlist screen, let the shared AppHost carry out the work the
 * start queued, and then read the row titles back from the PlaylistAdapter behind the recycler.
 * The first test checks the expanded track lists of three screens, then clears the in-memory
 * playlist and starts a screen again to see the saved file loaded and announced by broadcast. The
 * second test drives the refresh menu item and checks the action-bar spinner, the marked row and
 * the audio service's playback across a refresh, including one that ends after the screen is
 * destroyed.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens list their playlists as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlaylistTest {
    /**
     * One host per test instance; each test calls host.run() after every step that starts work and
     * before it reads any result.
     */
    private final AppHost host = new AppHost();

    /**
     * Builds and sets up the screen, drains the host, then copies each row's title in adapter
     * order; the casts assume the view with id recycler is a RecyclerView backed by a
     * PlaylistAdapter.
     */
    private List<String> titles(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).title);
        return titles;
    }

    @Test
    public void screensListTheirTracksWithPlaylistFilesExpanded() {
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C"), titles(Audio575268.class));
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone D"), titles(Audio575275.class));
        assertEquals(Arrays.asList("Tone D (live)", "Tone B (cover)", "Tone C"), titles(Audio575158.class));
        // The expanded playlists were saved: the next start loads them.
        assertTrue(host.app.getFileStreamPath("Audio575275_playlist.json").exists());
        // Clearing the current playlist means the next start cannot reuse the list in memory and
        // has to load it, which the receiver below then observes.
        Audio575275_PlaylistManager.setCurrentPlaylist(null);
        final List<String> loaded = new ArrayList<>();
        // An intent matches a filter only if the filter has every category the intent carries, so
        // the DEFAULT category is added; the receiver is registered before the second start so it
        // catches that start's broadcast.
        IntentFilter filter = new IntentFilter("com.SampleLabs.TheBestOf.TaylorSwift.Audio575275.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getStringExtra("com.SampleLabs.TheBestOf.TaylorSwift.PlaylistManager.extra.PLAYLIST_ID"));
            }
        }, filter);
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone D"), titles(Audio575275.class));
        // Exactly one load is announced, carrying the playlist id of this screen's list.
        assertEquals(Arrays.asList("Audio575275/playlist_1015782_802633_575275"), loaded);
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void refreshSpinsUntilThePlaylistIsExpanded() {
        // The controller is kept so the screen can later be paused, stopped and destroyed while
        // the refresh is still pending.
        ActivityController<Audio575275> controller = Robolectric.buildActivity(Audio575275.class).setup();
        Audio575275 screen = controller.get();
        host.run();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // The spinner runs in the action bar, not in the overflow menu.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(refresh.getActionView().isShown());
        host.run();
        // The action view is cleared once the expansion has run, so the item shows as a plain
        // button again.
        assertNull(refresh.getActionView());

        // A refresh while a track plays, the screen staying: its row stays marked and the track
        // after it follows.
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Tapping row 1 starts playback of that track; host.run() lets the service act on it.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        screen.onOptionsItemSelected(refresh);
        host.run();
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        // Advancing the main looper by 2100 ms, then draining the host, moves playback from row 1
        // to the track after it, Tone D at row 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.run();
        assertEquals("Tone D", host.audioService.getNowPlayingText());

        // A refresh of the playing list that began while the screen was shown and ends after it
        // has gone (its stop saves its list meanwhile): the list plays on.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        screen.onOptionsItemSelected(refresh);
        // The expansion's service intent is taken now, before the screen goes, so it can be
        // delivered by hand afterwards.
        Intent expand = shadowOf(host.app).getNextStartedService();
        // The current playlist is saved before teardown and put back after it, so the refresh that
        // finishes later works on the list the service is still playing.
        Playlist unexpanded = Audio575275_PlaylistManager.getCurrentPlaylist();
        controller.pause().stop().destroy();
        Audio575275_PlaylistManager.setCurrentPlaylist(unexpanded);
        // Delivering the intent only now makes the refresh end after the screen has been
        // destroyed.
        host.deliver(expand);
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.run();
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        // Row 0 was playing, so after the wait playback has moved on to row 1, Tone B.
        assertEquals("Tone B", host.audioService.getNowPlayingText());
    }
}
