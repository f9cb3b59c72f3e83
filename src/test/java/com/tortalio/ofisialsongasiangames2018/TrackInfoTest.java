/*
 * Runs the same Robolectric tests against each screen from Host.screens(), checking the track info
 * dialog that a row's context menu opens. Each test opens the screen and waits for its rows, sets
 * fields on the playlist item behind a row, picks Track info, and then waits for the progress
 * dialog to give way to an alert dialog whose text views it reads. A local TestServer, built per
 * test instance and closed after each test, serves the status page and remote files. Where the
 * screens behave differently, the tests branch on whether screenClass is Audio348368.
 */
package com.tortalio.ofisialsongasiangames2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * The track info dialog, opened from a row's context menu on each screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The name pattern labels each run with its first parameter, the screen class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Host.screens();
    }

    private final Class<? extends AppCompatActivity> screenClass;
    private final int rowCount;
    /**
     * The last row is treated as the live stream; with rowCount 3, streamRow is 2.
     */
    private final int streamRow;
    private final Host host = new Host();
    private final TestServer server;
    private ActivityController<? extends AppCompatActivity> controller;

    public TrackInfoTest(Class<? extends AppCompatActivity> screenClass, int rowCount) throws Exception {
        this.screenClass = screenClass;
        this.rowCount = rowCount;
        this.streamRow = rowCount - 1;
        // JUnit builds a new instance for each test, so each test gets its own server, which
        // stopServer closes.
        server = new TestServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private AppCompatActivity open() {
        controller = host.launch(screenClass);
        // Waiting for the full row count makes sure that row indexes passed to item() and
        // contextMenu refer to rows the list has already built.
        host.runUntil(() -> Host.list(controller.get()).getChildCount() == rowCount);
        return controller.get();
    }

    private AudioItem item(int row) {
        // Tests assign url, source or description on the returned item before picking Track info
        // for that row.
        return host.service(AudioService.class).getPlaylist().getItem(row);
    }

    /** Long-presses the row and picks Track info; returns the progress dialog it shows. */
    private Dialog trackInfo(int row) {
        Host.contextMenu(controller.get(), row, "Track info");
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from newest to oldest, so the progress dialog from this press is found even when
        // dialogs from earlier requests are still in the shown list.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof ProgressDialog) {
                return shown.get(i);
            }
        }
        throw new AssertionError("No progress dialog");
    }

    /**
     * Waits until the newest dialog is a showing support AlertDialog, then requires that the
     * progress dialog has closed by that point.
     */
    private Dialog infoDialog(Dialog progress) {
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a view that is GONE or INVISIBLE, so assertEquals(null, ...) checks
        // that a field is hidden, not merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsItsStatusPage() {
        // The expected text maps the comma fields as listeners 12, peak 40, max 100, unique 9,
        // bitrate 128 and song title last; the item points at /live, yet the dialog must show this
        // page's fields.
        server.serve("/7.html", "<html><body>12,1,40,100,9,128,Games Anthem (Live)</body></html>"
                .getBytes(StandardCharsets.ISO_8859_1));
        open();
        item(streamRow).url = server.url("/live");
        Dialog dialog = infoDialog(trackInfo(streamRow));

        // The expected strings join their lines with the platform separator.
        String newline = System.getProperty("line.separator");
        assertEquals("Games Radio" + newline + newline + "Games Anthem (Live)", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + newline + "Listeners: 12 (9 unique)" + newline + "Peak listeners: 40"
                + newline + "Max listeners: 100" + newline + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.album_text));
        assertEquals(null, text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void failedStatusPageIsKeptForItsUrl() {
        open();
        item(streamRow).url = server.url("/down");
        // A body with no comma fields leaves the title plain and hides the status view.
        server.serve("/7.html", "no status here".getBytes(StandardCharsets.ISO_8859_1));
        Dialog dialog = infoDialog(trackInfo(streamRow));
        assertEquals("Games Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        // A second request: Audio348368 kept the failed URL and does not fetch the page again.
        server.serve("/7.html", "<html><body>1,1,1,1,1,64,Now Up</body></html>".getBytes(StandardCharsets.ISO_8859_1));
        Dialog second = infoDialog(trackInfo(streamRow));
        String title = text(second, R.id.title_text);
        // Other screens request the page again, so their title ends with the new song name.
        if (screenClass == Audio348368.class) {
            assertEquals("Games Radio", title);
        } else {
            assertTrue(title.endsWith("Now Up"));
        }
    }

    @Test
    public void bundledAndRemoteFilesShowTheirTags() throws Exception {
        open();
        Dialog bundled = infoDialog(trackInfo(0));
        assertTags(bundled, screenClass == Audio348368.class ? "Anthem" : "Theme",
                screenClass == Audio348368.class ? "Games Choir" : "Games Band");
        bundled.dismiss();

        // Row 1 points at a bundled asset served over HTTP and is marked REMOTE, so its tags must
        // come from the fetched file.
        server.serveAsset("/remote.wav", "Audio348354/song_b.wav");
        item(1).url = server.url("/remote.wav");
        item(1).source = AudioItem.Source.REMOTE;
        Dialog remote = infoDialog(trackInfo(1));
        assertTags(remote, item(1).title, "Games Band");
        // Only Audio348368 fills the album; the other screen hides it.
        assertEquals(screenClass == Audio348368.class ? "More Songs" : null, text(remote, R.id.album_text));
    }

    private void assertTags(Dialog dialog, String title, String artist) {
        assertEquals(title, text(dialog, R.id.title_text));
        if (screenClass == Audio348368.class) {
            // Audio348368 shows the file's artist, album and year.
            assertEquals(artist, text(dialog, R.id.artist_text));
            // Only non-empty is required here, because the bundled and remote files give different
            // albums.
            assertTrue(text(dialog, R.id.album_text).length() > 0);
            assertEquals("2018", text(dialog, R.id.year_text));
        } else {
            // Audio348354 shows the track's own title and description only.
            assertEquals(null, text(dialog, R.id.artist_text));
            assertEquals(null, text(dialog, R.id.year_text));
        }
    }

    @Test
    public void unreadableTrackClosesTheProgressDialog() {
        open();
        // No file matches this name, yet both screens must still close the progress dialog.
        item(0).url = "missing.wav";
        Dialog progress = trackInfo(0);
        host.runUntil(() -> !progress.isShowing());

        // Audio348368 reports the failure with a toast; the other screen falls back to the item's
        // own title.
        if (screenClass == Audio348368.class) {
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        } else {
            assertEquals(item(0).title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
        }
    }

    @Test
    public void dialogAndScrollPositionComeBackAfterRotation() {
        open();
        StringBuilder longText = new StringBuilder();
        // Eighty lines make the description tall enough that scrolling to offset 120 has room to
        // take effect.
        for (int i = 0; i < 80; i++) {
            longText.append("Line ").append(i).append('\n');
        }
        item(0).description = longText.toString();
        Dialog dialog = infoDialog(trackInfo(0));
        ScrollView scroll = (ScrollView) dialog.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 120);

        // recreate rebuilds the activity; host.run then lets pending work finish so that the
        // restored dialog is shown.
        controller.recreate();
        host.run();
        Dialog restored = ShadowDialog.getLatestDialog();
        // The restored dialog must be a new instance that keeps both the description and the
        // scroll offset of 120.
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals(longText.toString(), text(restored, R.id.description_text));
        assertEquals(120, restored.findViewById(R.id.scrollview).getScrollY());
    }
}
