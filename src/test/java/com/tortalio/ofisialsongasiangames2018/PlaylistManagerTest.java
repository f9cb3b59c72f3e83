/*
 * Drives each screen's playlist manager service with LOAD, EXPAND, SAVE and CANCEL intents and
 * checks the broadcast it answers with. The constructor finds the manager class from the screen
 * name and registers one receiver for that screen's five broadcast actions. The receiver appends
 * every intent it gets to the broadcasts list. The constructor then clears whatever arrived during
 * startup. answer starts the service, runs the host until the list grows, and names the first new
 * broadcast. The manager's current playlist sits behind static methods reached by reflection, so
 * tests seed it before EXPAND or SAVE.
 */
package com.tortalio.ofisialsongasiangames2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The playlist managers' LOAD, EXPAND, SAVE and CANCEL intents, sent to each manager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Package prefix from which the manager classes, actions, broadcasts and extras are all built.
     */
    private static final String P = "com.tortalio.ofisialsongasiangames2018.";
    /**
     * Extra keys carry no screen name, unlike actions and broadcasts, which include it.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as the LOAD max age; saveDated dates files 5 seconds either
     * side of it.
     */
    private static final long DAY = 86400000L;

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row is a screen name; the whole class runs once per name, and the name labels the
        // run.
        return Arrays.asList(new Object[][]{{"Audio348368"}, {"Audio348354"}});
    }

    private final String screen;
    private final Class<?> manager;
    private final Host host = new Host();
    /**
     * Indexes into this list mark answers, so it must hold only this test's broadcasts; the
     * constructor clears it after startup.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // For "Audio348354" this loads
        // "com.tortalio.ofisialsongasiangames2018.Audio348354_PlaylistManager"; an unknown name
        // fails construction with ClassNotFoundException.
        this.manager = Class.forName(P + screen + "_PlaylistManager");
        // The app starts and leaves the screen, whose receivers would answer the managers'
        // broadcasts; Audio348368's list is not expandable, so it sends the managers nothing.
        host.launch(Audio348368.class).pause().stop();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // For example "...Audio348368.PlaylistManager.broadcast.ERROR"; these are the five
            // answers name() can report.
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        }
        // An intent matches only if each of its categories is in the filter, so broadcasts that
        // carry the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Lets startup work finish first, so the clear below also drops any broadcast it produced.
        host.run();
        broadcasts.clear();
    }

    private Intent send(String action, String filename) {
        // An explicit intent: action built from the screen name, no data, and the manager class as
        // its component.
        Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action, null, host.app, manager);
        // CANCEL passes null, so it carries no FILENAME extra.
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    /** Sends the intent and waits for the manager's answer; returns "BROADCAST STATUS". */
    private String answer(Intent intent) {
        // The answer will be the first broadcast appended after this index.
        int before = broadcasts.size();
        host.app.startService(intent);
        host.runUntil(() -> broadcasts.size() > before);
        return name(broadcasts.get(before));
    }

    private static String name(Intent broadcast) {
        String action = broadcast.getAction();
        String status = broadcast.getStringExtra(EXTRA + "STATUS");
        // The action "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives
        // "PLAYLIST_NOT_LOADED STALE"; without a STATUS extra it is just the last segment, such as
        // "PLAYLIST_SAVED".
        return action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : "");
    }

    /**
     * Builds a list from Audio348368's resource arrays and saves it under this screen's folder;
     * the load test expects 3 tracks from it.
     */
    private Playlist shippedList() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.saveName = screen + "/playlist";
        return builder.addTracks(host.app, R.array.Audio348368_track_files, R.array.Audio348368_track_titles,
                R.array.Audio348368_track_descriptions, R.array.Audio348368_track_types).build();
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // The null receiver works because the manager's playlist methods are static.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Playlist getCurrentPlaylist() throws Exception {
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /**
     * Saves a real list, then rewrites its "saved" field so that LOAD judges the file's age from
     * the given time.
     */
    private void saveDated(long saved) throws Exception {
        setCurrentPlaylist(shippedList());
        assertEquals("PLAYLIST_SAVED", answer(send("SAVE", "list.json")));
        File file = new File(host.app.getFilesDir(), "list.json");
        JSONObject document = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), document.put("saved", saved).toString().getBytes(StandardCharsets.UTF_8));
    }

    private String load(long maxAge) {
        return answer(send("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void loadFollowsTheAgeRuleAtItsEdges() throws Exception {
        // Before any save there is no list.json, so LOAD reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(DAY));
        // Saved one day minus 5 seconds ago, the file is inside the one-day limit and loads.
        saveDated(System.currentTimeMillis() - DAY + 5000);
        assertEquals("PLAYLIST_LOADED", load(DAY));
        assertEquals(3, getCurrentPlaylist().size());
        // Five seconds past the limit, the same file is STALE.
        saveDated(System.currentTimeMillis() - DAY - 5000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(DAY));
        // A max age of 0 loads the stale file, so 0 turns the age check off.
        assertEquals("PLAYLIST_LOADED", load(0));
        // A saved time 60 seconds in the future is also reported STALE.
        saveDated(System.currentTimeMillis() + 60000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(DAY));
    }

    @Test
    public void expandSavesWhatItExpanded() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.saveName = "Audio348354/playlist";
        // Starts from an empty list with Audio348354's save name, so every track counted below
        // comes from the expansion.
        setCurrentPlaylist(builder.build());

        assertEquals("PLAYLIST_EXPANDED", answer(expandShippedPlaylistFile()));
        assertEquals(4, getCurrentPlaylist().size());
        assertEquals("Song B", getCurrentPlaylist().getItem(2).title);
        // Saving after the expansion can finish after the PLAYLIST_EXPANDED broadcast, so the test
        // waits for the file.
        host.runUntil(() -> new File(host.app.getFilesDir(), "expanded.json").exists());
    }

    private Intent expandShippedPlaylistFile() {
        // EXPAND names Audio348354's four resource arrays, and asks for a save to expanded.json
        // when done.
        return send("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio348354_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio348354_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio348354_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio348354_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void cancelEndsARunningExpansion() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.saveName = "Audio348354/playlist";
        setCurrentPlaylist(builder.build());
        // The expansion reads the bundled playlist file through the asset manager, which the test
        // holds, so the expansion is still running when CANCEL arrives.
        synchronized (host.app.getAssets()) {
            host.app.startService(expandShippedPlaylistFile());
            host.run();
            // The manager records its state in its own shared preferences, so "EXPANDING" shows
            // the expansion has started.
            host.runUntil(() -> "EXPANDING".equals(host.app.getSharedPreferences(P + screen + ".PlaylistManager", 0)
                    .getString("STATUS", null)));
            Thread.sleep(200);
            host.app.startService(send("CANCEL", null));
            host.run();
        }
        // Once the asset lock is released, the blocked expansion runs on, and settling lets all
        // its broadcasts arrive.
        host.settle();

        // The cancel is the first answer, and no broadcast in the list reports a finished
        // expansion.
        assertEquals("ERROR CANCELLED_EXPANDING", name(broadcasts.get(0)));
        for (Intent broadcast : broadcasts) {
            assertTrue(!broadcast.getAction().endsWith("PLAYLIST_EXPANDED"));
        }
    }

    @Test
    public void anExpansionAfterACancelReportsTheCancelOnce() throws Exception {
        setCurrentPlaylist(shippedList());
        // CANCEL arrives with nothing running, yet the next EXPAND still answers
        // CANCELLED_EXPANDING.
        host.app.startService(send("CANCEL", null));
        assertEquals("ERROR CANCELLED_EXPANDING", answer(expandShippedPlaylistFile()));
        host.settle();

        // Only one broadcast is sent, and the saved STATUS keeps the cancel.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", host.app.getSharedPreferences(P + screen + ".PlaylistManager", 0)
                .getString("STATUS", null));
    }

    @Test
    public void errorsAreReported() throws Exception {
        // An empty file name is answered with the ERROR action, while an unreadable file below
        // gives PLAYLIST_NOT_LOADED with the same status.
        assertEquals("ERROR ERROR_LOADING", answer(send("LOAD", "")));
        Files.write(new File(host.app.getFilesDir(), "list.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(DAY));
        // With no current playlist, EXPAND and SAVE each report an error, and neither leaves a
        // playlist behind.
        setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", answer(expandShippedPlaylistFile()));
        assertEquals("ERROR ERROR_SAVING", answer(send("SAVE", "list.json")));
        assertNull(getCurrentPlaylist());
    }
}
