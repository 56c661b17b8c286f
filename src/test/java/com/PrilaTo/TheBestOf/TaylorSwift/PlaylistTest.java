package com.PrilaTo.TheBestOf.TaylorSwift;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(String id, int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++)
            items.add(new AudioItem("track" + i + ".ogg", "Track " + i, "", AudioItem.Source.ASSET));
        return new Playlist(id, items);
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist("p", 10);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        do {
            played.add(playlist.getCurrentIndex());
        } while (playlist.next(Playlist.SkipReason.MANUAL));
        assertEquals(10, played.size());
        assertEquals(10, new HashSet<>(played).size());
        assertEquals(3, (int) played.get(0));
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist playlist = playlist("p", 3);
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.SkipReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.SkipReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.SkipReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.SkipReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.setCurrentIndex(0);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void matchesByIdWhileHasSameOrderNeedsTheSameTracksInTheSameOrder() {
        Playlist a = playlist("p", 3), longer = playlist("p", 4), copy = playlist("p", 3), other = playlist("q", 3);
        assertTrue(a.matches(longer));
        assertFalse(a.hasSameOrder(longer));
        assertTrue(a.hasSameOrder(copy));
        // Only the instance itself is the same playlist: a copy gets the player's place carried over.
        assertFalse(a.isSame(copy));
        assertFalse(a.matches(other));
        assertFalse(a.hasSameOrder(other));
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        copy.shuffle();
        assertFalse(a.hasSameOrder(copy));
    }
}
