package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playback jobs, on both player screens, as a person taps them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio575268.class}, {Audio575275.class}});
    }

    private final Class<? extends Activity> screenClass;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public PlaybackTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        host = new AppHost();
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        host.run();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run();
    }

    /** Picks an entry of the options menu that the screen inflated, submenus included. */
    private void menu(int id) {
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        host.run();
    }

    private void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean rowMarked(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(index).itemView.isActivated();
    }

    @Test
    public void tappingATrackPlaysIt() {
        open(null);
        tapRow(1);
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
        assertTrue(rowMarked(1));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        open(null);
        // With no track chosen yet, Play starts the list's first track.
        tap(R.id.play);
        assertEquals("Tone A", text(R.id.track_title));
        elapse(1000);
        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, host.audioService.getState());
        assertTrue(shown(R.id.play));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        elapse((int) BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        tap(R.id.play);
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals(1, host.audioService.getPosition());
    }

    @Test
    public void stopAndGoToCurrentTrackMenuItems() {
        open(null);
        tapRow(0);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        assertTrue(shown(R.id.play));
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPreviousMoveTheCursorOrThePlayer() {
        // The service plays another screen's playlist: next moves this list's cursor only.
        Playlist other = new Playlist.PlaylistExpander("other", "Other").expand(new String[]{"tone_c.ogg"},
                new String[]{"Tone C"}, new String[]{""}, new String[]{"asset"}).build();
        host.audioService.setPlaylist(other);
        host.audioService.play(0);
        open(null);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        int cursor = adapter.getItemCount() > 0 && rowMarked(0) ? 0 : -1;
        tap(R.id.next);
        assertEquals(other, host.audioService.getPlaylist());
        assertEquals("Tone C", host.audioService.getNowPlayingText());
        assertTrue(rowMarked(cursor + 1));

        tapRow(0);
        tap(R.id.next);
        assertEquals("Tone B", host.audioService.getNowPlayingText());
        assertEquals("Tone B", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone A", host.audioService.getNowPlayingText());
        assertEquals(adapter.getItem(0).title, text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(null);
        tapRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(2, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1, true);
        host.run();
        assertEquals(1, host.audioService.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuEntries() {
        open(null);
        tapRow(0);
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        PorterDuffColorFilter off = (PorterDuffColorFilter) shuffle.getColorFilter();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertNotEquals(off, shuffle.getColorFilter());
        String prefs = host.app.getSharedPreferences(screen.getClass() == Audio575268.class
                ? "com.ExampleStudio.TheBestOf.TaylorSwift.AudioActivity" : "com.acmeapps.TheBestOf.TaylorSwift.AudioActivity", 0)
                .getString("PLAYLIST_MODE", "");
        assertEquals("SHUFFLE", prefs);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());

        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        assertEquals(new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getColorFilter());

        // Shuffle kept for the next start: the app ends and starts again until a run plays in
        // an order other than the list's (all of 8 drawn orders being the list's is ~1e-6).
        tap(R.id.indicator_shuffle);
        List<Integer> played = new ArrayList<>();
        for (int run = 0; run < 8 && (played.isEmpty() || played.equals(Arrays.asList(0, 1, 2))); run++) {
            controller.pause().stop().destroy();
            host = new AppHost();
            open(null);
            Menu options = shadowOf(screen).getOptionsMenu();
            screen.onPrepareOptionsMenu(options);
            assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
            tap(R.id.play);
            played.clear();
            for (int track = 0; track < 3; track++) {
                played.add(host.audioService.getPlaylist().getCurrentIndex());
                tap(R.id.next);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played));
        assertNotEquals(Arrays.asList(0, 1, 2), played);
    }

    @Test
    public void theAutoPlayTrackExtraStartsThatTrack() {
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(host.audioService.getNowPlayingText(), text(R.id.track_title));
    }

    @Test
    public void aScreenThatComesBackShowsTheServiceState() {
        open(null);
        tapRow(1);
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.run();
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
    }

    @Test
    public void anUnplayableTrackShowsTheError() {
        open(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapRow(1);
        assertEquals(screen.getString(R.string.error_playing_track, "Tone B"), text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
    }
}
