/*
 * Runs every cache scenario once per screen from Host.screens(), each given as a screen class and
 * its expected row count. Each test opens the screen, waits until the rows are drawn and the cache
 * map is loaded, and then points row 1 at a WAV served by a local test server. Cache operations
 * are then picked from row context menus, and host.runUntil waits on cache status. A receiver
 * registered in the constructor records every cache broadcast and status change in order, so tests
 * can check exact sequences. The server is closed after each test.
 */
package com.tortalio.ofisialsongasiangames2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The audio cache, driven from each screen's context menu: download, cancel, delete, keep.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of the cache service's broadcast actions and extras.
     */
    private static final String CACHE = "com.sampleapps.ofisialsongasiangames2018.AudioCache.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each Object[] becomes the constructor's arguments: screen class, then row count.
        return Host.screens();
    }

    private final Class<? extends AppCompatActivity> screenClass;
    private final int rowCount;
    private final Host host = new Host();
    private final TestServer server = new TestServer();
    /**
     * The STATUS extra of each STATUS_CHANGE broadcast, in arrival order.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * The last dotted segment of every received action, e.g. "DOWNLOADED"; "LOADED" is consumed by
     * open().
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ActivityController<? extends AppCompatActivity> controller;
    private String url;

    public CacheTest(Class<? extends AppCompatActivity> screenClass, int rowCount) throws Exception {
        this.screenClass = screenClass;
        this.rowCount = rowCount;
        // Default content for row 1's URL; some tests replace it with serve() before calling
        // open().
        server.serveAsset("/songs/remix.wav", "Audio348354/song_b.wav");
        IntentFilter filter = new IntentFilter(CACHE + "broadcast.STATUS_CHANGE");
        filter.addAction(CACHE + "broadcast.ALREADY_IN_CACHE");
        filter.addAction(CACHE + "broadcast.DOWNLOADED");
        filter.addAction(CACHE + "broadcast.DELETED");
        filter.addAction(CACHE + "broadcast.LOADED");
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
                if (action.endsWith("STATUS_CHANGE")) {
                    statuses.add(intent.getStringExtra("com.sampleapps.ofisialsongasiangames2018.extra.STATUS"));
                }
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Opens the screen, once its cache map is loaded, with its row 1 a remote file of the local server. */
    private AppCompatActivity open() {
        controller = host.launch(screenClass);
        // The && keeps LOADED from being removed until the row count matches. Removing it means a
        // later load must send a new one.
        host.runUntil(() -> Host.list(controller.get()).getChildCount() == rowCount && broadcasts.remove("LOADED"));
        AudioItem item = host.service(AudioService.class).getPlaylist().getItem(1);
        url = server.url("/songs/remix.wav");
        // The loaded item is changed in place, so row 1's menu actions fetch from the local
        // server.
        item.url = url;
        item.source = AudioItem.Source.REMOTE;
        return controller.get();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void download() {
        Host.contextMenu(controller.get(), 1, "Download");
        host.runUntil(() -> cache().getStatus(url) == CacheItem.CacheStatus.DOWNLOADED);
        // settle lets the broadcasts that follow DOWNLOADED arrive before assertions read the
        // lists.
        host.settle();
    }

    @Test
    public void downloadKeepsTheFileInTheCacheFolder() {
        open();
        download();

        File file = new File(cache().getPath(url));
        assertEquals(new File(cache().getCacheFolder()), file.getParentFile());
        // The cached copy must match the served asset byte count, read from the module's asset
        // folder.
        assertEquals(new File("src/main/assets/Audio348354/song_b.wav").length(), file.length());
        assertTrue(cache().getItem(url).available);
        // Exact order: a download must pass through QUEUED and DOWNLOADING once each.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);

        AudioService player = host.service(AudioService.class);
        assertTrue(player.isStopped());

        Host.contextMenu(controller.get(), 1, "Download and play");
        // With the copy already cached, the second request reports ALREADY_IN_CACHE and plays row
        // 1 instead of downloading again.
        host.runUntil(() -> broadcasts.contains("ALREADY_IN_CACHE") && player.isPlaying());
        assertTrue(player.getPlaylist().isCurrentIndex(1));
    }

    @Test
    public void downloadAndPlayPlaysTheCopyOnceDownloaded() {
        open();
        Host.contextMenu(controller.get(), 1, "Download and play");
        host.runUntil(() -> cache().getStatus(url) == CacheItem.CacheStatus.PLAYING);

        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying() && player.getPlaylist().isCurrentIndex(1));
        // The player must have been given the cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(cache().getPath(url)), host.played);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        server.serve("/songs/remix.wav", new byte[64 * 1024]);
        // 64 KiB of zeros held back by the stall. The download therefore stays in DOWNLOADING
        // until the latch is released, after the cancel is picked.
        CountDownLatch release = server.stall("/songs/remix.wav");
        open();
        Host.contextMenu(controller.get(), 1, "Download");
        host.runUntil(() -> cache().getStatus(url) == CacheItem.CacheStatus.DOWNLOADING);

        pick(1, "Cancel download");
        release.countDown();
        host.runUntil(() -> cache().getStatus(url) == CacheItem.CacheStatus.CANCELLED);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(cache().getPath(url)).exists());
        assertFalse(cache().getItem(url).available);
    }

    @Test
    public void deleteRemovesTheCachedCopy() {
        open();
        download();
        String path = cache().getPath(url);
        Host.contextMenu(controller.get(), 1, "Delete downloaded copy");
        host.runUntil(() -> broadcasts.contains("DELETED"));

        assertFalse(new File(path).exists());
        // Deleting returns the entry to READY rather than removing it.
        assertEquals(CacheItem.CacheStatus.READY, cache().getStatus(url));
        assertFalse(cache().getItem(url).available);
    }

    @Test
    public void theCacheMapOutlivesTheService() {
        open();
        download();
        // Pausing and stopping the screen lets the cache service be restarted underneath it.
        controller.pause().stop();
        host.restart(AudioCacheService.class);
        // The old service saves its map as it ends; the screen's bind then loads it.
        host.settle();
        controller.restart();
        host.runUntil(() -> cache().contains(url));

        // The entry came back from the saved map, not from a new download.
        assertTrue(cache().isSaved(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getStatus(url));
    }

    @Test
    public void rowCacheStatesFollowPlaybackAndTheFiles() {
        open();
        download();
        pick(1, "Play");
        host.runUntil(() -> cache().getStatus(url) == CacheItem.CacheStatus.PLAYING);
        assertEquals(DataSource.toDataSource(cache().getPath(url)), host.played);
        pick(1, "Pause");
        host.runUntil(() -> cache().getStatus(url) == CacheItem.CacheStatus.PAUSED);

        // The copy goes missing; the next pass marks it unavailable.
        assertTrue(new File(cache().getPath(url)).delete());
        // Stop triggers the pass that notices the missing copy.
        pick(1, "Stop");
        host.runUntil(() -> !cache().getItem(url).available);
    }

    @Test
    public void playbackActionsActOnThePlayingList() {
        open();
        AudioService player = host.service(AudioService.class);
        pick(0, "Play");
        assertTrue(player.isPlaying() && player.getPlaylist().isCurrentIndex(0));
        pick(0, "Pause");
        assertTrue(player.isPaused());
        pick(0, "Resume");
        assertTrue(player.isPlaying());
        // Advances the main looper clock five seconds so playback moves forward, and the restart
        // check below means something.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        pick(0, "Play from the beginning");
        // Position is in milliseconds; under 100 shows playback went back to the start.
        assertTrue(player.getCurrentPosition() < 100);
        pick(0, "Stop");
        assertTrue(player.isStopped());
    }

    private void pick(int row, String title) {
        Host.contextMenu(controller.get(), row, title);
        // Runs queued work so the action has taken effect before the caller asserts.
        host.run();
    }

    @Test
    public void downloadWithoutNetworkChangesNothing() {
        open();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the cache must refuse to queue anything.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache().download(url, false, false));
        Host.contextMenu(controller.get(), 1, "Download");
        host.run();

        assertFalse(cache().contains(url));
        assertTrue(statuses.isEmpty());
        // No download service may be started either.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloaderBroadcastsSetTheStatus() {
        open();
        String page = server.url("/songs/page.html");
        // A reachable URL whose body is HTML, not audio, must end in ERROR.
        server.serve("/songs/page.html", "<html>not audio</html>".getBytes());
        cache().download(page, false, false);
        host.runUntil(() -> cache().getStatus(page) == CacheItem.CacheStatus.ERROR);
        assertFalse(cache().getItem(page).available);

        // A path the server was never told to serve.
        String missing = server.url("/songs/missing.wav");
        cache().download(missing, false, false);
        host.runUntil(() -> cache().getStatus(missing) == CacheItem.CacheStatus.ERROR);
        host.settle();
        // Each failed download reports QUEUED then ERROR, with nothing in between.
        assertEquals(Arrays.asList("QUEUED", "ERROR", "QUEUED", "ERROR"), statuses);
    }

    @Test
    public void requestLoadSavesTheLoadedMapBeforeLoadingAnother() {
        open();
        download();
        // Another screen binds the same cache service and asks for its own map.
        cache().requestLoad("other_cache.dat");
        // Loading another map replaces the current one, so the downloaded entry disappears.
        host.runUntil(() -> !cache().contains(url));

        // The first map must have been saved under the screen's simple class name plus
        // "_cache.dat" before the switch.
        File first = new File(host.app.getFilesDir(), screenClass.getSimpleName() + "_cache.dat");
        assertTrue(first.exists());
        cache().requestLoad(first.getName());
        host.runUntil(() -> cache().contains(url));
        // Reloading the first map brings the entry back, marked as saved.
        assertTrue(cache().isSaved(url));
    }
}
