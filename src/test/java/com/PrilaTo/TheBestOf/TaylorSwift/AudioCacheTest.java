/*
 * Takes each of two player screens, with its playlist manager, through the row-menu download
 * actions. setUp starts a local HTTP server that serves one real audio asset and answers 404 to
 * everything else, writes an older per-screen cache index, then opens the app. open makes a new
 * AppHost and records cache broadcasts, and show opens the screen with a playlist whose row 0 is
 * the served track and row 1 a missing one. Tests choose menu groups by number, run the host and
 * check files, statuses, broadcasts and which entries the menu offers.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads for offline play, from a player screen's row menu, against a local HTTP server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Each row runs every test once, with a screen class and the manager class that loads its
     * playlists; the run's name shows the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio575268.class, Audio575268_PlaylistManager.class},
                {Audio575275.class, Audio575275_PlaylistManager.class}});
    }

    /**
     * Action prefix of the cache broadcasts; received actions are stored without it, as in
     * "DOWNLOADED".
     */
    static final String CACHE = "com.PrilaTo.TheBestOf.TaylorSwift.AudioCache.broadcast.";
    /**
     * The .invalid host never resolves, so this entry exists only in the index and is never
     * fetched.
     */
    static final String OLD_TRACK = "http://example.invalid/old.ogg";
    private final Class<? extends Activity> screenClass;
    private final Class<?> manager;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private HttpServer server;
    private final List<String> broadcasts = new ArrayList<>();
    private String url;

    public AudioCacheTest(Class<? extends Activity> screenClass, Class<?> manager) {
        this.screenClass = screenClass;
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The relative path requires the tests to run from the module directory; the bytes are a
        // real Ogg file, so a downloaded copy can be played.
        final byte[] track = Files.readAllBytes(new File("src/main/assets/audio/tone_a.ogg").toPath());
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/track.ogg");
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? track.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(track);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.ogg";
        // The index a screen kept before the app shared one.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(OLD_TRACK, "/old.ogg");
        old.setDownloaded(OLD_TRACK, true);
        // Written to "<screen>_cache.dat" in the app's files before open, so the new cache service
        // finds it at startup.
        old.write(RuntimeEnvironment.getApplication().getFileStreamPath(screenClass.getSimpleName() + "_cache.dat"));
        open();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the app afresh (new services, same files) and shows a playlist with a web track. */
    private void open() {
        // The host must come first: it replaces LocalBroadcastManager's instance, so a receiver
        // registered before it would hear nothing.
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"})
            filter.addAction(CACHE + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after CACHE is kept, so tests compare short names.
                broadcasts.add(intent.getAction().substring(CACHE.length()));
            }
        }, filter);
        show();
    }

    /** Opens the screen and shows a playlist with a web track. */
    private void show() {
        // setup takes the screen through create, start and resume; run then lets its binds settle
        // before the playlist arrives.
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        host.run();
        // Row 1 points at a path that the server answers with 404.
        String missing = url.replace("track.ogg", "missing.ogg");
        host.showPlaylist(manager, new Playlist.PlaylistExpander("web", "Web").expand(new String[]{url, missing},
                new String[]{"Web track", "Missing track"}, new String[]{"", ""}, new String[]{"url", "url"}).build());
        // Broadcasts from the setup are dropped, so each test sees only its own.
        broadcasts.clear();
    }

    private Menu rowMenu(int row) {
        return AppHost.rowMenu((RecyclerView) screen.findViewById(R.id.recycler), row);
    }

    private void choose(int row, int group) {
        AppHost.choose(screen, rowMenu(row), group);
        host.run();
    }

    /**
     * True when the row's long-press menu has an entry of that group.
     */
    private boolean offers(int row, int group) {
        Menu menu = rowMenu(row);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) return true;
        return false;
    }

    /**
     * The path that the cache index holds for the served track.
     */
    private File cachedFile() {
        return new File(host.cacheService.getFilePath(url));
    }

    @Test
    public void downloadStoresTheTrackWithANotificationWhileItRuns() {
        // Chosen without run, so the download is still pending while the foreground notification
        // is checked.
        AppHost.choose(screen, rowMenu(0), 12);
        assertFalse(shadowOf(host.cacheService).isForegroundStopped());
        assertEquals(screen.getString(R.string.status_downloading),
                shadowOf(shadowOf(host.cacheService).getLastForegroundNotification()).getContentTitle());
        host.run();
        assertTrue(cachedFile().exists());
        // One good download gives exactly these two broadcasts, in this order.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts);
        assertEquals(CacheItem.Status.DOWNLOADED, host.cacheService.getCacheItem(url).status);
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
        // After the download the menu offers group 19, the group that deleteRemovesTheDownload
        // uses to delete.
        assertTrue(offers(0, 19));
    }

    @Test
    public void downloadAndPlayPlaysTheFileWhenDone() {
        // Group 11 downloads and then plays: the file exists and the service plays the web track
        // from the local file, not from the stream.
        choose(0, 11);
        assertTrue(cachedFile().exists());
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals("Web track", host.audioService.getNowPlayingText());
        assertFalse(host.audioService.isStreaming());

        // With caching off, the cached file counts as absent: the track streams.
        CachePreferences.cacheEnabled = false;
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        assertTrue(host.audioService.isStreaming());
    }

    @Test
    public void cancelStopsAQueuedDownloadAndNoLaterOne() throws ReflectiveOperationException {
        // The download and then the cancel are chosen without run, so the started-service queue
        // holds the download intent ahead of the cancel.
        AppHost.choose(screen, rowMenu(0), 12);
        assertTrue(offers(0, 13));
        AppHost.choose(screen, rowMenu(0), 13);
        Intent download = shadowOf(host.app).getNextStartedService();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        // A FileDownloader built by hand, not through deliver, so both intents reach the same
        // instance.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Its worker thread is held, and the test runs each download in its place.
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        // Pausing its looper keeps onStartCommand from starting the work, so the cancel arrives
        // while the download is still queued.
        shadowOf((Looper) worker.get(downloader)).pause();
        downloader.onStartCommand(download, 0, 1);
        downloader.onStartCommand(cancel, 0, 2);
        // The queued download runs by hand after the cancel was received: it must write nothing
        // and end as CANCELLED.
        AppHost.handle(downloader, download);
        host.run();
        assertFalse(cachedFile().exists());
        assertEquals(CacheItem.Status.CANCELLED, host.cacheService.getCacheItem(url).status);
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());

        // A CANCEL with no download queued or running leaves the next download alone.
        downloader.onStartCommand(cancel, 0, 3);
        AppHost.choose(screen, rowMenu(0), 12);
        download = shadowOf(host.app).getNextStartedService();
        downloader.onStartCommand(download, 0, 4);
        AppHost.handle(downloader, download);
        host.run();
        assertTrue(cachedFile().exists());
    }

    @Test
    public void aStartReconcilesTheIndexWithTheFiles() {
        choose(0, 12);
        // Deleting the file behind the index and then restarting the app drops the stale entry, so
        // the row offers group 12, download, again.
        assertTrue(cachedFile().delete());
        open();
        assertTrue(offers(0, 12));
    }

    @Test
    public void aDownloadEndsWellAfterTheScreenIsLeft() {
        AppHost.choose(screen, rowMenu(0), 12);
        // The screen is gone before the download runs; reopening it under the same host shows the
        // finished download in the row menu.
        controller.pause().stop().destroy();
        host.run();
        show();
        assertTrue(cachedFile().exists());
        assertTrue(offers(0, 15));
        assertTrue(offers(0, 19));
    }

    @Test
    public void deleteRemovesTheDownload() {
        choose(0, 12);
        // Taken before deleting, so the checked path is the one the download wrote.
        File file = cachedFile();
        choose(0, 19);
        assertFalse(file.exists());
        assertFalse(host.cacheService.isInCache(url));
        assertTrue(broadcasts.contains("DELETED"));
        assertTrue(offers(0, 12));
    }

    @Test
    public void resetClearsTheSavedPosition() {
        choose(0, 12);
        // A saved position of 42, which group 18 must reset to 0.
        host.cacheService.setProgress2(url, 42);
        choose(0, 18);
        assertEquals(0, host.cacheService.getCacheItem(url).progress);
    }

    @Test
    public void theCacheIndexSurvivesARestartAndTakesInTheOldScreenFile() {
        // At startup the old per-screen index was merged in and its file removed.
        assertTrue(host.cacheService.isInCache(OLD_TRACK));
        assertFalse(host.app.getFileStreamPath(screenClass.getSimpleName() + "_cache.dat").exists());
        choose(0, 12);

        // A restart with new services reads the shared index back, and both the new download and
        // the merged old entry are there.
        open();
        assertTrue(host.cacheService.isInCache(url));
        assertTrue(host.cacheService.isInCache(OLD_TRACK));
    }

    @Test
    public void aFailedDownloadBroadcastsAnError() {
        // Row 1's URL gets a 404, giving an ERROR broadcast, ERROR status for that URL and no
        // foreground left.
        choose(1, 12);
        assertTrue(broadcasts.contains("ERROR"));
        assertEquals(CacheItem.Status.ERROR, host.cacheService.getCacheItem(url.replace("track", "missing")).status);
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }
}
