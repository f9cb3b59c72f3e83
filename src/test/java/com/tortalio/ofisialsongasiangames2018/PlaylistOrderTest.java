/*
 * Checks Playlist's advance rules on small lists of asset tracks. AUTOMATIC is the move at a
 * track's end and MANUAL the user's next. Each test sets shuffle or repeat mode on the list and
 * reads getCurrentIndex after moveToNext or moveToPrevious.
 */
package com.tortalio.ofisialsongasiangames2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The play order rules the player follows at the end of a track and on the user's next.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistOrderTest {

    /**
     * Builds size tracks named t0.wav, t1.wav and so on, all of ASSET source, in a list saved as
     * "Folder/list".
     */
    private static Playlist list(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("t" + i + ".wav", "Track " + i, "", AudioItem.Source.ASSET));
        }
        return new Playlist("Folder/list", "List", items);
    }

    @Test
    public void shuffleOrderPlaysEachTrackOnceBeforeItEnds() {
        Playlist playlist = list(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle order is drawn after the mode is set; the first move must then succeed.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        assertTrue(playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        played.add(playlist.getCurrentIndex());
        // The loop ends when moveToNext returns false; add returning false would mean a track came
        // twice.
        while (playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        // Six distinct indexes from a six-track list means every track played.
        assertEquals(6, played.size());

        // Repeating all tracks, the end of the shuffle order leads back to its start.
        int last = playlist.getCurrentIndex();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        // Stepping back from the wrapped position must land on the shuffle order's last track.
        playlist.moveToPrevious();
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void repeatingOneTrackStaysUnlessTheUserMoves() {
        Playlist playlist = list(3);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // ONE_TRACK keeps index 2 on AUTOMATIC, but MANUAL from the last index 2 wraps to 0, and
        // previous from 0 wraps back to 2.
        assertTrue(playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, AUTOMATIC at the last track returns false and leaves the index at 2.
        assertFalse(playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
    }
}
