package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three PlaylistManagers, started by intent as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{{Audio575158_PlaylistManager.class},
                {Audio575268_PlaylistManager.class}, {Audio575275_PlaylistManager.class}});
    }

    private final Class<? extends Service> manager;
    private AppHost host;
    private String prefix;
    private String extra;
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(Class<? extends Service> manager) {
        this.manager = manager;
    }

    private Object call(String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : manager.getDeclaredMethods())
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(method);
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        prefix = (String) call("getActionPrefix");
        extra = prefix.replaceFirst("Audio\\d+\\.PlaylistManager\\.$", "PlaylistManager.extra.");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        new Playlist.PlaylistExpander(host.app);
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, host.app, manager);
        return filename != null ? intent.putExtra(extra + "FILENAME", filename) : intent;
    }

    /** Delivers the intent and returns the broadcasts it caused, as "NAME STATUS". */
    private List<String> send(Intent intent) {
        broadcasts.clear();
        host.deliver(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(extra + "STATUS");
            names.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private static Playlist sample(String id) {
        return new Playlist.PlaylistExpander(id, "Sample").expand(new String[]{"tone_a.ogg", "tone_c.ogg"},
                new String[]{"Tone A", "Tone C"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build();
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() throws Exception {
        call("setCurrentPlaylist", sample("saved"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), send(intent("SAVE", "p.json")));
        assertTrue(host.app.getFileStreamPath("p.json").exists());

        call("setCurrentPlaylist", (Playlist) null);
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), send(intent("SAVE", "q.json")));
    }

    @Test
    public void loadReadsASavedFileAndReportsMissingStaleAndNamelessOnes() throws Exception {
        call("setCurrentPlaylist", sample("saved"));
        send(intent("SAVE", "p.json"));
        call("setCurrentPlaylist", (Playlist) null);

        Intent load = intent("LOAD", "p.json").putExtra(extra + "MAX_AGE_MILLISECS", 0L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(load));
        assertEquals("saved", broadcasts.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertEquals("Tone C", loaded.getItem(1).title);
        assertEquals("FRESH", host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", ""));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(intent("LOAD", "missing.json")));

        // Saved two days ago: older than the default day, and than the age asked for.
        File file = host.app.getFileStreamPath("p.json");
        String json = new String(Files.readAllBytes(file.toPath()));
        long old = System.currentTimeMillis() - 2 * 86400000L;
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + old).getBytes());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(intent("LOAD", "p.json")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                send(intent("LOAD", "p.json").putExtra(extra + "MAX_AGE_MILLISECS", 86400000L)));
        // A file cut short is an error, not a load that never ends.
        Files.write(file.toPath(), json.substring(0, json.length() / 2).getBytes());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(intent("LOAD", "p.json")));
        assertFalse((Boolean) call("isLoading", new ContextWrapper(host.app)));

        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), send(intent("LOAD", null)));
    }

    @Test
    public void expandReplacesPlaylistFilesAndSavesWhenAsked() throws Exception {
        Playlist unexpanded = new Playlist.PlaylistExpander("unexpanded", "Playlist").build();
        call("setCurrentPlaylist", unexpanded);
        // The service plays this list, and no screen is there to hand it the expanded one.
        host.audioService.setPlaylist(unexpanded);
        Intent expand = intent("EXPAND", "e.json").putExtra(extra + "SAVE_AFTER_EXPANDING", true)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio575275_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio575275_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio575275_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio575275_track_types);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand));
        assertEquals("unexpanded", broadcasts.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertEquals(3, expanded.size());
        assertEquals("Tone B", expanded.getItem(1).title);
        assertEquals("Tone D", expanded.getItem(2).title);
        assertEquals(expanded, host.audioService.getPlaylist());
        assertTrue(host.app.getFileStreamPath("e.json").exists());

        call("setCurrentPlaylist", (Playlist) null);
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), send(expand));
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        call("setCurrentPlaylist", sample("saved"));
        send(intent("SAVE", "p.json"));

        Service loading = Robolectric.buildService(manager).create().get();
        loading.onStartCommand(intent("CANCEL", null), 0, 1);
        broadcasts.clear();
        AppHost.handle(loading, intent("LOAD", "p.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(extra + "STATUS"));

        Service expanding = Robolectric.buildService(manager).create().get();
        expanding.onStartCommand(intent("CANCEL", null), 0, 1);
        broadcasts.clear();
        AppHost.handle(expanding, intent("EXPAND", "e.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(extra + "STATUS"));
    }

    @Test
    public void statusIsReadBackFromPreferences() throws Exception {
        String file = prefix.substring(0, prefix.length() - 1);
        host.app.getSharedPreferences(file, 0).edit().putString("STATUS", "EXPANDING").commit();
        ContextWrapper context = new ContextWrapper(host.app);
        assertTrue((Boolean) call("isLoading", context));
        assertTrue((Boolean) call("isSaving", context));
        assertTrue((Boolean) call("isExpanding", context));
        host.app.getSharedPreferences(file, 0).edit().putString("STATUS", "SAVING").commit();
        assertFalse((Boolean) call("isLoading", context));
        assertTrue((Boolean) call("isSaving", context));
        assertFalse((Boolean) call("isExpanding", context));
        host.app.getSharedPreferences(file, 0).edit().remove("STATUS").commit();
        assertFalse((Boolean) call("isLoading", context));
    }
}
