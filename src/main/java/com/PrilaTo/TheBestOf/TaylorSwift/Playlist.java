/*
 * Holds a list of AudioItems and moves a current index through them in shown or shuffled order, as
 * AudioService's next and previous ask. A shuffled order is a permutation of positions, drawn
 * lazily and kept until shuffle is called again. PlaylistLoader saves a playlist to app files as
 * JSON and reads it back through toJson and fromJson. PlaylistExpander builds a playlist from
 * resource arrays and inlines the entries of .m3u and .pls files.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, its shuffle and repeat modes and the player
 * state it was last seen in. Shuffling keeps the list as it is shown and plays it in a random
 * order.
 */
public class Playlist {
    /** The assets folder that asset tracks are named in. */
    static final String ASSET_FOLDER = "audio";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC goes on to the next track at a track's end; MANUAL stops there. */
    public enum AdvanceMode { AUTOMATIC, MANUAL }

    /** Why the player moves on: the listener asked, or the track ended. */
    public enum SkipReason { MANUAL, COMPLETED }

    public String id;
    public String title = "";
    public String description = "";
    public String genre = "";
    public String category = "";
    public String location = "";
    public String artist = "";
    public String album = "";
    public String artworkUri = "";
    /**
     * build leaves this at its default, so expander-built playlists also open assets under this
     * folder.
     */
    public String folder = ASSET_FOLDER;
    public String ownerClassName = "";
    /**
     * Written by AudioService on every state change; toJson does not save it.
     */
    public AudioService.State state = AudioService.State.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;

    /**
     * Copied at construction and never added to afterwards, so a drawn shuffle order stays valid
     * for the playlist's whole life.
     */
    private final List<AudioItem> items;
    /** Playing order while shuffled: positions into items, each once; drawn when first needed. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<>(items);
    }

    private static int[] identity(int size) {
        int[] order = new int[size];
        for (int i = 0; i < size; i++) order[i] = i;
        return order;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex itself is -1.
        return index != -1 && index == currentIndex;
    }

    /** The key the cache keeps a track's download and position under: its uri. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameTrack(item)) return i;
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri)) return i;
        return -1;
    }

    /** The same playlist by id, whatever its tracks are now. */
    public boolean matches(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same instance: a new playlist object is not, even with the same id and tracks. */
    public boolean isSame(Object other) {
        return this == other;
    }

    /** The same instance, or a playlist with the same id and the same tracks in the same places. */
    private boolean hasSameTracks(Object other) {
        if (this == other) return true;
        if (!(other instanceof Playlist) || !matches((Playlist) other)) return false;
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) return false;
        for (int i = 0; i < size(); i++)
            if (!items.get(i).isSameTrack(playlist.items.get(i))) return false;
        return true;
    }

    /** Plays its tracks in the same order as the other: same tracks, same shuffle. */
    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals treats two null orders as equal, so two never-shuffled lists with the same
        // tracks compare equal, while a drawn order against none does not.
        return hasSameTracks(other) && Arrays.equals(order, other.order);
    }

    /** Draws a new playing order that starts with the current track. */
    public void shuffle() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (i != currentIndex) positions.add(i);
        Collections.shuffle(positions, new Random());
        if (isValidIndex(currentIndex)) positions.add(0, currentIndex);
        order = new int[positions.size()];
        for (int i = 0; i < positions.size(); i++) order[i] = positions.get(i);
    }

    /** A list that is built, loaded or switched to shuffle with no order yet draws one here. */
    private int[] playingOrder() {
        // The sequential order is rebuilt on each call and never stored, so switching back from
        // shuffle needs no cleanup.
        if (shuffleMode != ShuffleMode.SHUFFLE) return identity(items.size());
        if (order == null) shuffle();
        return order;
    }

    private int orderPosition(int[] playing) {
        for (int i = 0; i < playing.length; i++)
            if (playing[i] == currentIndex) return i;
        return -1;
    }

    /**
     * Moves to the track before the current one in playing order; at the first track it wraps
     * only while repeating all tracks. Returns false when it does not move.
     */
    public boolean previous() {
        int[] playing = playingOrder();
        if (playing.length == 0) return false;
        // With no current track, orderPosition gives -1 and position becomes -2. previous then
        // fails, unless repeating all tracks, when it goes to the last track in the order.
        int position = orderPosition(playing) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = playing.length - 1;
        }
        currentIndex = playing[position];
        return true;
    }

    /**
     * Moves to the next track in playing order. A track that ends while repeating one track
     * stays current; at the last track it wraps only while repeating all tracks. Returns false
     * when there is no next track to play.
     */
    public boolean next(SkipReason reason) {
        int[] playing = playingOrder();
        if (playing.length == 0) return false;
        // Only a completed track repeats itself; a manual skip in ONE_TRACK mode still moves on,
        // and it wraps only under ALL_TRACKS.
        if (reason == SkipReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // Example: with order [2,4,0,3,1] and current 3 at position 3, next moves to 1. From 1 it
        // returns false unless repeating all tracks, in which case it goes to 2.
        int position = orderPosition(playing) + 1;
        if (position >= playing.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = playing[position];
        return true;
    }

    /** Notes in the verbose log that a screen lines its playlist up with the player's. */
    static void trace() {
        // The check skips building the log message when verbose logging is off for this tag.
        if (Log.isLoggable("Playlist", Log.VERBOSE))
            Log.v("Playlist", "syncing with the player's playlist");
    }

    /** Whether any track of the resource arrays is a playlist file that must be expanded. */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        for (int i = 0; i < files.length; i++) {
            // A types array shorter than files leaves the type null for the rest; the file
            // extension still counts.
            String type = i < types.length ? types[i] : null;
            if (AudioItem.Source.fromType(type, files[i]) == AudioItem.Source.PLAYLIST
                    || isPlaylistFile(files[i]))
                return true;
        }
        return false;
    }

    private static boolean isPlaylistFile(String name) {
        String lower = name.toLowerCase();
        // Case-insensitive, so LIST.M3U counts as a playlist file.
        return lower.endsWith(".m3u") || lower.endsWith(".pls");
    }

    /**
     * Saves the modes by enum name, plus the current index, but neither state nor the shuffle
     * order, so a reloaded shuffled playlist draws a new order.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("title", title).put("description", description).put("genre", genre)
                .put("category", category).put("location", location).put("artist", artist)
                .put("album", album).put("artworkUri", artworkUri).put("folder", folder)
                .put("ownerClassName", ownerClassName).put("advanceMode", advanceMode.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("source", item.source.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        json.put("items", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // uri and source are required. A missing one throws JSONException, and an unknown
            // source name throws IllegalArgumentException from valueOf; PlaylistLoader.load turns
            // both into FAILED.
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                    track.optString("description"), AudioItem.Source.valueOf(track.getString("source")));
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            items.add(item);
        }
        Playlist playlist = new Playlist(json.getString("id"), items);
        playlist.title = json.optString("title");
        playlist.description = json.optString("description");
        playlist.genre = json.optString("genre");
        playlist.category = json.optString("category");
        playlist.location = json.optString("location");
        playlist.artist = json.optString("artist");
        playlist.album = json.optString("album");
        playlist.artworkUri = json.optString("artworkUri");
        playlist.folder = json.optString("folder", ASSET_FOLDER);
        playlist.ownerClassName = json.optString("ownerClassName");
        // Missing modes take their defaults, but a name that is present and unknown throws
        // IllegalArgumentException.
        playlist.advanceMode = AdvanceMode.valueOf(json.optString("advanceMode", AdvanceMode.AUTOMATIC.name()));
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        // An index outside the loaded tracks becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /** Writes a playlist and its save time to a JSON file in the app's files, and reads it back. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a state written on a loading thread is seen on other threads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() { return state == LoaderState.PENDING; }
        public boolean isRunning() { return state == LoaderState.RUNNING; }
        public boolean isCancelled() { return state == LoaderState.CANCELLED; }
        public boolean isFailed() { return state == LoaderState.FAILED; }

        /** Reads the file; a missing file throws FileNotFoundException, an unreadable one fails. */
        public void load(Context context, String filename) throws IOException {
            // Checked again after the read, so a loader cancelled meanwhile leaves its playlist
            // unset.
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            String text;
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                text = readAll(in);
            }
            if (isCancelled()) return;
            try {
                JSONObject json = new JSONObject(text);
                // timestamp and playlist are both required; if either is missing, the load fails.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                Log.w("Playlist", "unreadable playlist file " + filename, e);
                state = LoaderState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The save time is taken here and comes back from load in timestamp.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson());
                File file = context.getFileStreamPath(filename);
                // Overwrites any earlier file, in UTF-8, the same charset readAll reads with.
                try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                    out.write(json.toString());
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // A JSON error marks the loader FAILED and reaches the caller as an IOException. A
                // failed write throws with the state still RUNNING.
                throw new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types), and
     * expands it: each playlist file (an .m3u or .pls, named by an asset or a URL) is replaced by
     * the tracks it lists.
     */
    public static class PlaylistExpander {
        private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /** Assets are read through the application, which a manager's expander is not given. */
        private static Context appContext;

        public String id;
        public String title = "";
        public String description = "";
        public String genre = "";
        public String category = "";
        public String location = "";
        public String artist = "";
        public String album = "";
        public String artworkUri = "";
        public String ownerClassName = "";
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() { return state == ExpanderState.PENDING; }
        public boolean isRunning() { return state == ExpanderState.RUNNING; }
        public boolean isCancelled() { return state == ExpanderState.CANCELLED; }

        /** Stops an expansion between two entries. */
        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        /** Adds the tracks of the resource arrays as they are, playlist files included. */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            appContext = context.getApplicationContext();
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesId), titles = r.getStringArray(titlesId),
                    descriptions = r.getStringArray(descriptionsId), types = r.getStringArray(typesId);
            // Titles, descriptions or types shorter than files give empty strings for the rest,
            // through at.
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Source.fromType(at(types, i), files[i])));
            return this;
        }

        /** Adds the tracks, each playlist file replaced by the tracks it lists. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the call skips it entirely. A cancel during the call stops between
            // entries, leaves the state CANCELLED and keeps the tracks added so far.
            if (isCancelled()) return this;
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Source source = AudioItem.Source.fromType(at(types, i), files[i]);
                if (source == AudioItem.Source.PLAYLIST || isPlaylistFile(files[i])) {
                    try {
                        items.addAll(readPlaylistFile(files[i]));
                    } catch (IOException e) {
                        // An unreadable playlist file is logged and skipped; the other entries are
                        // still added.
                        Log.w("Playlist", "cannot read playlist file " + files[i], e);
                    }
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
                }
            }
            if (!isCancelled()) state = ExpanderState.DONE;
            return this;
        }

        public Playlist build() {
            // The Playlist constructor copies items, so the expander can keep adding without
            // changing playlists it already built. The current index starts at -1.
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.description = description;
            playlist.genre = genre;
            playlist.category = category;
            playlist.location = location;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artworkUri = artworkUri;
            playlist.ownerClassName = ownerClassName;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        private static String at(String[] values, int i) {
            // Example: titles with 2 entries and i = 3 give an empty string; a null array gives
            // empty strings for every i.
            return values != null && i < values.length ? values[i] : "";
        }

        /** The entries of an .m3u (with #EXTINF titles) or a .pls (FileN and TitleN lines). */
        private List<AudioItem> readPlaylistFile(String name) throws IOException {
            // Any name containing :// is fetched over the network; any other name is an asset
            // under ASSET_FOLDER.
            boolean remote = name.contains("://");
            String text;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    text = readAll(in);
                } finally {
                    connection.disconnect();
                }
            } else {
                // If no expander has been given a context, asset lists cannot be read; expand then
                // logs the IOException and skips that entry.
                if (appContext == null) throw new IOException("no context to read assets with");
                try (InputStream in = appContext.getAssets().open(ASSET_FOLDER + "/" + name)) {
                    text = readAll(in);
                }
            }
            List<AudioItem> entries = new ArrayList<>();
            String pendingTitle = "";
            boolean pls = name.toLowerCase().endsWith(".pls");
            List<String> plsFiles = new ArrayList<>(), plsTitles = new ArrayList<>();
            // Splits on LF or CRLF; every line is trimmed and blank lines are skipped.
            for (String raw : text.split("\r?\n")) {
                String line = raw.trim();
                if (line.isEmpty()) continue;
                if (pls) {
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    // Example: File2=song.mp3 gives the key file2, so set puts song.mp3 at index
                    // 1. Keys are compared in lower case.
                    String key = line.substring(0, eq).toLowerCase(), value = line.substring(eq + 1).trim();
                    if (key.startsWith("file")) set(plsFiles, key.substring(4), value);
                    else if (key.startsWith("title")) set(plsTitles, key.substring(5), value);
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // An #EXTINF title applies only to the next non-comment line, then resets.
                    pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : "";
                } else if (!line.startsWith("#")) {
                    entries.add(entry(line, pendingTitle, remote));
                    pendingTitle = "";
                }
            }
            // Numbered slots with no FileN line are null and skipped, a title without its file is
            // dropped, and entry gives a file without a title its location as the title.
            for (int i = 0; i < plsFiles.size(); i++)
                if (plsFiles.get(i) != null)
                    entries.add(entry(plsFiles.get(i), i < plsTitles.size() ? plsTitles.get(i) : "", remote));
            return entries;
        }

        private static void set(List<String> list, String number, String value) {
            int index;
            try {
                index = Integer.parseInt(number) - 1;
            } catch (NumberFormatException e) {
                return;
            }
            // Numbers start at 1: File0, negative numbers and non-numbers are ignored, and gaps
            // are padded with null.
            if (index < 0) return;
            while (list.size() <= index) list.add(null);
            list.set(index, value);
        }

        /** An entry of a remote list is a URL; one of an asset list names an asset beside it. */
        private static AudioItem entry(String location, String title, boolean remote) {
            // A location containing :// is always a URL; a relative one is a URL in a remote list
            // and an asset in an asset list.
            AudioItem.Source source = location.contains("://") ? AudioItem.Source.URL
                    : remote ? AudioItem.Source.URL : AudioItem.Source.ASSET;
            // An empty title falls back to the location.
            return new AudioItem(location, title.isEmpty() ? location : title, "", source);
        }
    }

    static String readAll(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        char[] buffer = new char[4096];
        // Reads until read returns -1; the caller closes the stream.
        for (int n; (n = reader.read(buffer)) > 0; )
            text.append(buffer, 0, n);
        return text.toString();
    }
}
