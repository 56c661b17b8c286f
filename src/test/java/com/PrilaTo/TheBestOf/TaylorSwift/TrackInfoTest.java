/*
 * Parameterized Robolectric tests that run once for each of three screens, each paired with its
 * own playlist manager class. setUp builds the screen and drains a fresh AppHost. Each test then
 * opens the track-info lookup through the row's context menu, or shows dialog 3 directly, drains
 * the host, and reads the fields of the latest dialog. The stream tests serve the stream's
 * statistics from a local HTTP server, or from a socket that closes every connection, and count
 * the requests made. The file test feeds tags in through Robolectric's metadata shadow.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** "Track info" from a row's menu, on the three screens, each with its own helpers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Each row pairs a screen with its manager class; the name pattern {0} puts the screen class
     * into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio575158.class, Audio575158_PlaylistManager.class},
                {Audio575268.class, Audio575268_PlaylistManager.class}, {Audio575275.class, Audio575275_PlaylistManager.class}});
    }

    private final Class<? extends Activity> screenClass;
    private final Class<?> manager;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * The count is raised on server threads and read on the test thread, so it is atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Kept in a field so tearDown can stop it even when an assertion fails.
     */
    private HttpServer server;

    public TrackInfoTest(Class<? extends Activity> screenClass, Class<?> manager) {
        this.screenClass = screenClass;
        this.manager = manager;
    }

    @Before
    public void setUp() {
        host = new AppHost();
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        if (server != null) server.stop(0);
    }

    /** Hands the screen a playlist with a live stream first, through its manager's save and load. */
    private void showStream(String uri) {
        // expand takes parallel arrays of URIs, titles, descriptions and types, and index i of
        // each describes one track. The stream comes first, so it is row 0.
        Playlist playlist = new Playlist.PlaylistExpander("with-stream", "Radio").expand(
                new String[]{uri, "tone_a.ogg"}, new String[]{"Radio", "Tone A"},
                new String[]{"A live radio", "A tone"}, new String[]{"stream", "asset"}).build();
        host.showPlaylist(manager, playlist);
    }

    private void askTrackInfo(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Group 6 of the row menu is the track-info choice; the first test checks that it is the
        // only group on Audio575158.
        AppHost.choose(screen, AppHost.rowMenu(list, row), 6);
        host.run();
    }

    private String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(id);
        // A hidden field reads as "", so tests can assert that a part of the dialog is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void theInfoDialogShowsAFilesTags() {
        // Every file descriptor maps to the key "asset", so the metadata added under that key is
        // returned for whichever asset file the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ada Lumen");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Paper Lanterns");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2003");
        if (screenClass == Audio575158.class) {
            // This screen handles track info only, and its row menu offers nothing else.
            Menu menu = AppHost.rowMenu((RecyclerView) screen.findViewById(R.id.recycler), 0);
            for (int i = 0; i < menu.size(); i++)
                assertEquals(6, menu.getItem(i).getGroupId());
        }
        askTrackInfo(0);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // No title tag is added, so the dialog's title comes from the playlist item.
        assertEquals(adapter.getItem(0).title, shown(R.id.title_text));
        assertEquals("Ada Lumen", shown(R.id.artist_text));
        assertEquals("Paper Lanterns", shown(R.id.album_text));
        assertEquals("2003", shown(R.id.year_text));
        assertEquals("", shown(R.id.shoutcast_text));
    }

    @Test
    public void aLookupGoesOnWhenTheScreenIsRecreatedWhileItsPlaylistLoads() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ada Lumen");
        // The lookup is started but the host is not run, so no tags have been read yet.
        AppHost.choose(screen, AppHost.rowMenu((RecyclerView) screen.findViewById(R.id.recycler), 0), 6);
        // Turned before the tags are read, the screen comes back while its manager still loads.
        String prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
        host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", "LOADING").commit();
        // recreate replaces the activity with a new instance, so the field is pointed at the new
        // screen.
        screen = controller.recreate().get();
        // The device shows the progress dialog again, as it was when the screen went.
        screen.showDialog(3);
        host.run();
        if (screenClass == Audio575158.class)
            // This screen keeps no lookup over a recreation, and says so.
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        else
            assertEquals("Ada Lumen", shown(R.id.artist_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatistics() throws Exception {
        // Port 0 takes a free port on loopback, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The assertions show the first, fifth, sixth and seventh comma-separated fields as
        // listeners, unique listeners, kbps and song title.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] page = "<html><body>12,1,40,100,9,128,Shake It Off</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        showStream("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        askTrackInfo(0);
        // A single lookup makes exactly one request for the statistics page.
        assertEquals(1, requests.get());
        assertTrue(shown(R.id.title_text).endsWith("Shake It Off"));
        String stream = shown(R.id.shoutcast_text);
        assertTrue(stream, stream.contains("Online") && stream.contains("Listeners: 12 (9 unique)") && stream.contains("128 kbps"));
        assertEquals("A live radio", shown(R.id.description_text));
    }

    @Test
    public void aStreamWhoseServerIsDownIsNotAskedAgain() throws Exception {
        // Binds a free loopback port with a backlog of 1. The thread accepts each connection and
        // closes it at once, counting it, so the client gets no HTTP reply; it leaves the loop
        // when down.close() makes accept throw.
        final ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread refuser = new Thread(() -> {
            try {
                while (true)
                    try (Socket socket = down.accept()) {
                        requests.incrementAndGet();
                    }
            } catch (IOException closed) {
                // the test is over
            }
        });
        refuser.start();
        try {
            showStream("http://127.0.0.1:" + down.getLocalPort() + "/stream");
            askTrackInfo(0);
            int asked = requests.get();
            // At least one attempt reached the socket; more than one is allowed.
            assertTrue(asked >= 1);
            // With no statistics, the title falls back to the playlist's "Radio" and the stream
            // line stays hidden.
            assertEquals("Radio", shown(R.id.title_text));
            assertEquals("", shown(R.id.shoutcast_text));
            // The first dialog is closed before the second lookup opens a new one.
            ShadowDialog.getLatestDialog().dismiss();
            askTrackInfo(0);
            // The count is unchanged, so the second lookup did not contact the server that failed.
            assertEquals(asked, requests.get());
            assertEquals("Radio", shown(R.id.title_text));
            assertEquals("A live radio", shown(R.id.description_text));
        } finally {
            down.close();
        }
    }

    @Test
    public void noItemToastsThatThereIsNoInfo() {
        // With no row chosen, showing the progress dialog directly finds no item, and the screen
        // shows a toast instead of the info dialog.
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The host is not run, so the lookup is still pending and the progress dialog is the
        // latest dialog.
        AppHost.choose(screen, AppHost.rowMenu(list, 0), 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        host.run();
        // No info dialog appears after the cancel, and the progress dialog is closed.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }
}
