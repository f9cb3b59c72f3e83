/*
 * The runner builds one instance per screen returned by Host.screens() and passes its class and
 * row count to the constructor. Each test launches that screen, waits for its list to fill, then
 * clicks rows, buttons or menu items and checks the AudioService that the Host keeps, along with
 * the screen's views. After every action host.run() delivers the intents it started and their
 * broadcasts, so the service and the screen agree before any assertion. Time moves only when the
 * main looper idles for a span; this also advances the 60 s tracks that the Host's media info
 * provider reports.
 */
package com.tortalio.ofisialsongasiangames2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Playback through AudioService, driven from each screen as a user would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The name pattern labels each run with its screen class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Host.screens();
    }

    private final Class<? extends AppCompatActivity> screenClass;
    private final int rowCount;
    /**
     * Each test gets a new Host, and its constructor sets the static media info provider again,
     * undoing the null provider that the unplayable-track test installs.
     */
    private final Host host = new Host();
    private AppCompatActivity screen;

    public PlaybackTest(Class<? extends AppCompatActivity> screenClass, int rowCount) {
        this.screenClass = screenClass;
        this.rowCount = rowCount;
    }

    /**
     * Waits on the exact row count instead of a fixed delay, because the list fills only after the
     * services have run.
     */
    private AppCompatActivity open() {
        screen = host.launch(screenClass).get();
        host.runUntil(() -> Host.list(screen).getChildCount() == rowCount);
        return screen;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void tapRow(int row) {
        Host.list(screen).getChildAt(row).performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Moves the main looper's clock forward by the given span, which moves the shadow player's
     * position and the screen's timers along with it.
     */
    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The seek bar maximum of 60000 and the total of "1:00" both come from the 60000 ms duration
     * that the Host reports for every source.
     */
    @Test
    public void tapRowPlaysItsTrack() {
        open();
        tapRow(1);

        assertTrue(service().isPlaying());
        assertEquals(service().getPlaylist().getItem(1), service().getCurrentItem());
        assertEquals(service().getCurrentItem().title, Host.text(screen, R.id.track_title));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:00", Host.text(screen, R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(Host.list(screen).getChildAt(1).isActivated());
        assertTrue(!Host.list(screen).getChildAt(0).isActivated());
    }

    @Test
    public void pauseBlinksAndPlayResumesWhereItStopped() {
        open();
        tapRow(0);
        // Five seconds of playback, so the paused position must be at least 5000 ms.
        idleFor(5000);
        click(R.id.pause);
        int pausedAt = service().getCurrentPosition();

        assertTrue(service().isPaused() && shown(R.id.play) && !shown(R.id.pause));
        // 600 ms after pausing, the current-time label is in the hidden phase of its blink.
        idleFor(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(service().getPlaylist().getItem(0), service().getCurrentItem());
        assertTrue(service().getCurrentPosition() >= pausedAt && pausedAt >= 5000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    /**
     * From row 0, next goes to 1, and two presses of prev go 1 to 0 and then wrap to the last row
     * (index 2 with 3 rows, 3 with 4).
     */
    @Test
    public void nextAndPreviousMoveThePlayingTrack() {
        open();
        tapRow(0);
        click(R.id.next);
        assertEquals(service().getPlaylist().getItem(1), service().getCurrentItem());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(service().getPlaylist().getItem(rowCount - 1), service().getCurrentItem());
        assertTrue(service().isPlaying());
    }

    /**
     * The other screen starts a track first; next on this screen must move only this screen's
     * highlighted row, which reaches row 1 after two presses, while the service keeps the very
     * same item object.
     */
    @Test
    public void nextMovesInTheListAloneWhileAnotherListPlays() {
        Class<? extends AppCompatActivity> other = screenClass == Audio348368.class ? Audio348354.class : Audio348368.class;
        AppCompatActivity first = host.launch(other).get();
        host.runUntil(() -> Host.list(first).getChildCount() > 0);
        Host.list(first).getChildAt(0).performClick();
        host.run();
        AudioItem playing = service().getCurrentItem();

        open();
        click(R.id.next);
        click(R.id.next);

        assertSame(playing, service().getCurrentItem());
        assertTrue(Host.list(screen).getChildAt(1).isActivated());
    }

    @Test
    public void savedShuffleModePlaysAFreshStartInShuffledOrder() {
        // Writes the saved shuffle mode before any screen starts, so the first launch reads it.
        host.app.getSharedPreferences("com.tortalio.ofisialsongasiangames2018.AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        List<Integer> listOrder = new ArrayList<>();
        for (int row = 0; row < rowCount; row++) {
            listOrder.add(row);
        }
        // A shuffled order plays as list order now and then: at most one start in two.
        for (int start = 0; start < 60; start++) {
            ActivityController<? extends AppCompatActivity> controller = host.launch(screenClass);
            screen = controller.get();
            host.runUntil(() -> Host.list(screen).getChildCount() == rowCount);
            tapRow(0);
            List<Integer> played = new ArrayList<>();
            for (int row = 0; row < rowCount; row++) {
                // Records the index before each next, so rowCount entries cover the first track
                // and every step after it; the set check proves each row plays exactly once.
                played.add(service().getPlaylist().getCurrentIndex());
                click(R.id.next);
            }
            assertEquals(new HashSet<>(listOrder), new HashSet<>(played));
            if (!played.equals(listOrder)) {
                return;
            }
            // Closes the screen and replaces the service, so the next launch builds a new shuffled
            // order rather than replaying this one.
            controller.pause().stop().destroy();
            host.restart(AudioService.class);
        }
        fail("Every fresh start played in list order");
    }

    @Test
    public void seekBarDragSeeksThePlayingTrack() {
        open();
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true), at 30000 ms, which the label
        // shows as "0:30"; the 100 ms margin allows for the player moving on before the read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();

        assertTrue(Math.abs(service().getCurrentPosition() - 30000) < 100);
        assertEquals("0:30", Host.text(screen, R.id.time_current));
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        open();
        tapRow(0);
        // Plays for 3 s first, so the "0:00" after stop shows a reset and not an unstarted track.
        idleFor(3000);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();

        assertTrue(service().isStopped());
        assertEquals("0:00", Host.text(screen, R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void modeIndicatorsSwitchAndAreKeptForBothScreens() {
        open();
        // Shuffle toggles on and off, while repeat cycles through single, all and off, with one
        // toast for each state.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The menu items set the same modes, and the check reads them from the preferences file
        // that the shuffle test writes.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        android.content.SharedPreferences modes = host.app.getSharedPreferences(
                "com.tortalio.ofisialsongasiangames2018.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void playbackFollowsTheRepeatModeAtTheEndOfATrack() {
        open();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        tapRow(0);
        // 61000 ms passes the 60000 ms track end, so the repeat mode decides what plays next.
        idleFor(61000);
        assertEquals(service().getPlaylist().getItem(0), service().getCurrentItem());
        assertTrue(service().isPlaying());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // With repeat all, the end of the last row wraps back to item 0.
        tapRow(rowCount - 1);
        idleFor(61000);
        assertEquals(service().getPlaylist().getItem(0), service().getCurrentItem());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, the end of the last row stops playback.
        tapRow(rowCount - 1);
        idleFor(61000);
        assertTrue(service().isStopped());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndUrl() {
        open();
        tapRow(rowCount - 1);
        shadowOf(screen).clickMenuItem(R.id.share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Games Radio http://radio.example.com:8000/live", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unplayableTrackShowsTheErrorAsTitle() {
        open();
        // With no media info for any source, the player cannot play the track; the title then
        // shows the item's title, a colon and the error text.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapRow(1);

        assertTrue(service().isStopped());
        assertTrue(Host.text(screen, R.id.track_title).startsWith(service().getPlaylist().getItem(1).title + ": "));
    }
}
