/*
 * Drives Audio348354 through launch, leave and refresh while watching its list and the JSON
 * playlist file that its manager saves in the app's files directory. The manager's status comes
 * from Audio348354_PlaylistManager.getStatus. Expansion and saving finish off the main thread, so
 * the tests wait with runUntil or settle instead of checking right away. The last test builds a
 * Playlist directly from entries, one of them a playlist file served by a local TestServer.
 */
package com.tortalio.ofisialsongasiangames2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Audio348354's expandable list through its playlist manager: expand, save, load and refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFilesTest {

    private final Host host = new Host();
    /**
     * Tests check whether this file exists, delete it and rewrite its JSON to tell loading apart
     * from expansion.
     */
    private final File saved = new File(host.app.getFilesDir(), "Audio348354_playlist.json");

    /**
     * Waits for all three at once (4 rows, the file written, status SAVED), so later steps do not
     * race the first save.
     */
    private Audio348354 open() {
        Audio348354 screen = host.launch(Audio348354.class).get();
        host.runUntil(() -> Host.list(screen).getChildCount() == 4 && saved.exists()
                && Audio348354_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        return screen;
    }

    /**
     * Sets the first track's title and the "saved" time, so the next launch shows where its list
     * came from: the rewritten title means the file was loaded, and the bundled "Theme" means the
     * list was expanded again.
     */
    private void rewriteSaved(String title, long savedAt) throws Exception {
        JSONObject document = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        document.getJSONArray("tracks").getJSONObject(0).put("title", title);
        Files.write(saved.toPath(), document.put("saved", savedAt).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Leaves the screen, and waits for the save that leaving asks for. */
    private void leave(ActivityController<Audio348354> controller) {
        // Destroying the screen asks for a save; settle waits for the worker queues and the
        // broadcasts they send.
        controller.pause().stop().destroy();
        host.settle();
        assertEquals(PlaylistStatus.SAVED, Audio348354_PlaylistManager.getStatus(controller.get()));
    }

    @Test
    public void firstStartExpandsSavesAndStopsTheSpinner() {
        Audio348354 screen;
        // No saved file: the manager answers PLAYLIST_NOT_LOADED and the screen asks to expand.
        // The expansion reads the bundled playlist through the asset manager, which the test
        // holds meanwhile, so the spinner is seen while it runs.
        synchronized (host.app.getAssets()) {
            screen = host.launch(Audio348354.class).get();
            host.runUntil(() -> Audio348354_PlaylistManager.getStatus(screen) == PlaylistStatus.EXPANDING);
            assertTrue(Host.spinning(screen));
        }

        // Once the lock is released, the expansion finishes, the list fills and the file is
        // written.
        host.runUntil(() -> Host.list(screen).getChildCount() == 4 && saved.exists());
        assertTrue(!Host.spinning(screen));
        assertTrue(Host.rows(screen).startsWith("Theme | Bundled recording\nSong A | Bundled playlist\n"));
    }

    @Test
    public void nextStartLoadsTheSavedFileUntilItIsADayOld() throws Exception {
        ActivityController<Audio348354> first = host.launch(Audio348354.class);
        host.runUntil(() -> Host.list(first.get()).getChildCount() == 4);
        host.settle();
        leave(first);
        // 3600000 ms is one hour, well under a day, so the next launch must load the file.
        rewriteSaved("Saved theme", System.currentTimeMillis() - 3600000L);

        ActivityController<Audio348354> second = host.launch(Audio348354.class);
        host.runUntil(() -> Host.rows(second.get()).startsWith("Saved theme |"));
        host.settle();
        leave(second);
        // 2 * 86400000 ms is 48 hours, so the file is too old and the third launch expands the
        // bundled list again.
        rewriteSaved("Old theme", System.currentTimeMillis() - 2 * 86400000L);

        Audio348354 third = host.launch(Audio348354.class).get();
        host.runUntil(() -> Host.rows(third).startsWith("Theme |"));
    }

    @Test
    public void refreshReplacesTheListKeepingThePlayingTrack() {
        Audio348354 screen = open();
        // Plays row 2 before refreshing, so the check can show that the index and track survive
        // the new list.
        Host.list(screen).getChildAt(2).performClick();
        host.run();
        Playlist before = Audio348354_PlaylistManager.getCurrentPlaylist();
        AudioItem playing = host.service(AudioService.class).getCurrentItem();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(Host.spinning(screen));
        // Waits for a new playlist object rather than changed contents, because refresh replaces
        // the whole list.
        host.runUntil(() -> Audio348354_PlaylistManager.getCurrentPlaylist() != before
                && !Host.spinning(screen));

        AudioService service = host.service(AudioService.class);
        // The service must now hold the manager's new list, still at index 2, with an item that
        // matches by AudioItem.areSame (an equal track, not the same object) and still playing.
        assertTrue(service.getPlaylist() == Audio348354_PlaylistManager.getCurrentPlaylist());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(AudioItem.areSame(playing, service.getCurrentItem()) && service.isPlaying());
        assertTrue(Host.list(screen).getChildAt(2).isActivated());
    }

    @Test
    public void leavingTheScreenSavesUnlessTheManagerIsBusy() {
        ActivityController<Audio348354> controller = host.launch(Audio348354.class);
        host.runUntil(() -> saved.exists() && Audio348354_PlaylistManager.getStatus(controller.get()) == PlaylistStatus.SAVED);
        host.settle();
        // Deleting the file and then stopping the screen shows that stopping alone writes it
        // again.
        assertTrue(saved.delete());
        controller.pause().stop();
        host.settle();
        assertTrue(saved.exists());

        // Coming back reloads the list; its file is gone, so the manager expands and saves it again.
        controller.restart();
        host.settle();
        assertTrue(saved.delete());
        // Marks the manager as busy expanding in its stored status, so the next stop must write no
        // file.
        host.app.getSharedPreferences("com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        controller.pause().stop();
        host.settle();
        assertTrue(!saved.exists());
    }

    @Test
    public void spinnerStopsWhenTheExpansionFails() {
        Audio348354 screen = open();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The list the screen handed over is gone before the manager starts.
        Audio348354_PlaylistManager.setCurrentPlaylist(null);
        host.runUntil(() -> Audio348354_PlaylistManager.getStatus(screen) == PlaylistStatus.ERROR_EXPANDING);
        host.settle();

        assertTrue(!Host.spinning(screen));
    }

    @Test
    public void expansionReadsAPlaylistFileFromAUrl() throws Exception {
        host.launch(Audio348368.class);
        try (TestServer server = new TestServer()) {
            server.serve("/lists/games.m3u", ("#EXTM3U\n#EXTINF:120,Opening\nopening.wav\n"
                    + "#EXTINF:-1,Radio\nhttp://radio.example.com/live\n").getBytes(StandardCharsets.UTF_8));
            // Two entries go in: an asset and a remote .m3u whose two lines replace it, giving 3
            // items. The relative "opening.wav" resolves against the list's directory to
            // /lists/opening.wav and takes its title from the #EXTINF line, while its description
            // comes from the entry passed in; the absolute URL is kept as written.
            Playlist playlist = new Playlist.PlaylistExpander("Games/list", "Games").addTracks(
                    new String[]{"intro.wav", server.url("/lists/games.m3u")}, new String[]{"Intro", "Games"},
                    new String[]{"First", "Remote list"}, new String[]{"asset", "playlist"}).build();

            assertEquals(3, playlist.size());
            assertEquals("Intro", playlist.getItem(0).title);
            assertEquals(server.url("/lists/opening.wav"), playlist.getItem(1).url);
            assertEquals("Opening", playlist.getItem(1).title);
            assertEquals("Remote list", playlist.getItem(1).description);
            assertEquals("http://radio.example.com/live", playlist.getItem(2).url);

            // A list URL that the server does not serve makes build return null instead of a
            // partial playlist.
            assertNull(new Playlist.PlaylistExpander("Games/list", "Games").addTracks(
                    new String[]{server.url("/lists/missing.m3u")}, new String[]{"Gone"},
                    new String[]{""}, new String[]{"playlist"}).build());
        }
    }
}
