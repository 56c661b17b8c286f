/*
 * Checks the cache service's rules on when a download is fetched, and checks AudioCacheMap's
 * merge, against a local HTTP server that counts requests. setUp starts the server and points the
 * cache at its index file. Each test asks for downloads, runs the host until the work settles,
 * then compares the request count, item statuses and foreground state.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    /**
     * Built together with the test instance, before setUp runs, so cache is this host's first
     * cache service.
     */
    private final AppHost host = new AppHost();
    private final AudioCacheService cache = host.cacheService;
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 200 with the same short body, so each request counts as a successful
        // download.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = "not really audio".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Running the host after choosing the index file lets any work this causes settle before a
        // test starts.
        cache.setCurrentFile("audio_cache.dat");
        host.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Test
    public void aCachedTrackIsNotFetchedAgainAndEveryDownloadEndsTheForeground() {
        // Two new URLs make two requests, and the foreground ends once both are done.
        assertTrue(cache.downloadFile(url("a.ogg")));
        assertTrue(cache.downloadFile(url("b.ogg")));
        host.run();
        assertEquals(2, requests.get());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // a.ogg is already cached: the count stays at 2 and the item reads READY, yet the
        // foreground still ends.
        assertTrue(cache.downloadFile(url("a.ogg")));
        host.run();
        assertEquals(2, requests.get());
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url("a.ogg")).status);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A third, new URL makes the third request.
        assertTrue(cache.downloadFile(url("c.ogg")));
        host.run();
        assertEquals(3, requests.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDisabledCacheDownloadsNothing() {
        // With caching off, downloadFile refuses at once: no request, no index entry and no
        // foreground notification at all.
        CachePreferences.cacheEnabled = false;
        assertFalse(cache.downloadFile(url("a.ogg")));
        host.run();
        assertEquals(0, requests.get());
        assertFalse(cache.isInCache(url("a.ogg")));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void mergeKeepsBothSetsAndOneDownloadOfATrack() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Only ours has a deletion listener, so only deletions made through ours are recorded.
        AudioCacheMap ours = new AudioCacheMap((key, path, ok) -> deleted.add(path));
        AudioCacheMap theirs = new AudioCacheMap(null);
        // A real temp file backs theirs' copy of "shared", so its removal can be seen on disk.
        File second = File.createTempFile("second", ".ogg");
        ours.setFilePath("shared", "/first.ogg");
        ours.setDownloaded("shared", true);
        ours.setStatus("only-ours", CacheItem.Status.QUEUED);
        theirs.setFilePath("shared", second.getPath());
        theirs.setDownloaded("shared", true);
        theirs.setFilePath("only-theirs", "/theirs.ogg");
        theirs.setDownloaded("only-theirs", true);
        // Both maps hold "shared" as downloaded. After the merge, ours keeps its own path, theirs'
        // file is deleted and the listener hears one deletion, while keys found in only one map
        // are all kept.
        ours.merge(theirs);
        assertTrue(ours.hasItem("only-ours"));
        assertTrue(ours.isInCache("only-theirs"));
        assertEquals("/first.ogg", ours.getFilePath("shared"));
        assertFalse(second.exists());
        assertEquals(1, deleted.size());
    }
}
