/*
 * Holds the tracks of one playlist and walks through them by index, in either index order or a
 * drawn shuffle order. Navigation state is currentIndex plus shuffleOrder, changed only in
 * synchronized methods, so screen and service threads do not interleave a move. PlaylistExpander
 * turns resource string arrays into items, expanding M3U entries in place, and PlaylistFile
 * round-trips the whole playlist through a JSON file. Both helpers keep a volatile state whose
 * CANCELLED value is sticky: their setState refuses to leave it, and that refusal is how a cancel
 * from another thread turns a running job's result into null or nothing.
 */
package com.callador.kicaumania;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order and repeat and shuffle modes. One
 * instance is shared by a screen, its playlist manager and AudioService, which all move through
 * it with advance and previous. PlaylistExpander builds it and PlaylistFile stores it as JSON.
 */
public class Playlist {

    /**
     * Track types, the values of the R.array.AudioNNN_track_types arrays. A "playlist" entry is an
     * M3U file (an asset in the folder or an http(s) URL) that expands into its tracks.
     */
    static final String TYPE_ASSET = "asset";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_LIVE = "live";
    static final String TYPE_PLAYLIST = "playlist";

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistType {AUTOMATIC}

    /** MANUAL is a next request from the user; AUTOMATIC is the end of a track. */
    public enum TrackAdvance {MANUAL, AUTOMATIC}

    public String id;
    /** Assets sub-folder that asset track names are resolved in; null or "" for none. */
    public String folder;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list given to the constructor; this class never adds or removes entries, so an index
     * stays meaningful for the life of the instance.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex keeps it in range or -1, but PlaylistFile.read
     * sets it straight from the JSON without checking.
     */
    private int currentIndex = -1;
    /** Play order while shuffling: a permutation of the indexes. */
    private int[] shuffleOrder;

    /**
     * The application context, kept so a manager's PlaylistExpander(id, title), which gets no
     * context, can still read M3U assets. Set by PlaylistExpander(Context), which each screen
     * calls before it asks its manager to expand.
     */
    private static volatile Context appContext;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when any entry of the resource arrays is a "playlist" that must be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Pairs are checked only up to the shorter array, and a "playlist" type with an empty file
        // name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen compares its list with the service's one. The comparisons read the
     * shared instances directly, so there is nothing to prepare.
     */
    public static void prepareMerge() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any index out of range, including -1, gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        // An out-of-range index clears the current track: setCurrentIndex(5) on three items leaves
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps "no current track" from matching itself.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of this very item, -1 if absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, not equals, so an equal but separate AudioItem is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, -1 if absent. */
    public int indexOf(String uri) {
        // A null uri ends the loop at once and returns -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist: same id. */
    public boolean isSameAs(Playlist other) {
        // Lists without an id are the same only when they are the same object.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /** The same object. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean matches(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares items at equal positions with AudioItem.areSame, so a reordering counts as
            // different.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Under SHUFFLE draws a new play order that starts with the current track; under SEQUENTIAL
     * the play order is the index order.
     */
    public synchronized void shuffle() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            shuffleOrder = null;
            return;
        }
        // The current track is left out, shuffled with the rest, and then put back in front. For
        // four items with current 2, [0,1,3] may shuffle to [3,0,1], giving [2,3,0,1].
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // With no current track (-1) nothing is prepended, and the order is a plain shuffle of all
        // indexes.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next track in play order. A manual advance wraps to the first; at the end of a
     * track ONE_TRACK stays on it, ALL_TRACKS wraps and OFF stops at the end, returning false.
     */
    public synchronized boolean advance(TrackAdvance advance) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // ONE_TRACK repeats only on an automatic advance with a valid current track; a manual next
        // or no current track falls through and moves on.
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        // positionOf gives -1 when there is no current track, so order[position + 1] picks the
        // first track of the play order.
        int position = positionOf(order);
        // Example with three tracks in sequence and current 2: position 2 is the last. AUTOMATIC
        // with OFF returns false and keeps 2; otherwise position becomes -1 and the current track
        // becomes 0.
        if (position == count - 1) {
            if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = -1;
        }
        currentIndex = order[position + 1];
        return true;
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public synchronized boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int[] order = playOrder();
        int position = positionOf(order);
        // Position 0 or -1 wraps to the last entry. With three tracks, position 0 gives order[2]
        // and position 2 gives order[1].
        currentIndex = order[(position <= 0 ? count : position) - 1];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Drawing here covers SHUFFLE set directly on the field without shuffle() being
            // called, and a playlist whose size changed since the last draw.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Under SEQUENTIAL the identity order is rebuilt on every call rather than cached.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private int positionOf(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isHttp(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    private static AudioItem.MediaType mediaType(String type, String uri) {
        if (TYPE_LIVE.equals(type)) {
            return AudioItem.MediaType.LIVE;
        }
        return TYPE_REMOTE.equals(type) || isHttp(uri) ? AudioItem.MediaType.REMOTE : AudioItem.MediaType.ASSET;
    }

    /**
     * Builds a Playlist from the four track arrays (files, titles, descriptions, types). "playlist"
     * entries are expanded into their tracks when build() runs, which then reads the M3U files.
     * A manager may cancel a running build from another thread.
     */
    public static class PlaylistExpander {
        public String id;
        public String folder;
        public String title;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Null when the manager-side constructor runs before any screen-side one; asset M3U
         * entries then fail in readM3u.
         */
        private final Context context;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Moves PENDING, RUNNING, then DONE or FAILED, unless cancel() sets CANCELLED, which
         * setState never leaves.
         */
        private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

        /** Screen side: the screen sets id, folder and the modes, then builds. */
        public PlaylistExpander(Context context) {
            Context application = context.getApplicationContext();
            // Falls back to the given context when getApplicationContext returns null.
            this.context = (application != null ? application : context);
            // Publishes the context for later manager-side expanders, which have no context of
            // their own.
            appContext = this.context;
        }

        /** Manager side: expands a playlist the screen built. */
        public PlaylistExpander(String id, String title) {
            // The folder is not set here, so a manager's expander resolves asset M3U names at the
            // assets root unless folder is assigned.
            this.context = appContext;
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return expand(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        /**
         * Arrays line up by position. titles, descriptions and types may be shorter or null;
         * element then supplies null, and a null type is treated as asset or remote by its uri.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = trackTypes;
            return this;
        }

        public void cancel() {
            state = PlaylistFile.FileState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.FileState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.FileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.FileState.RUNNING;
        }

        /** The playlist, or null when cancelled or when a "playlist" entry could not be read. */
        public Playlist build() {
            // A cancel that arrived before build starts returns null without reading anything.
            if (!setState(PlaylistFile.FileState.RUNNING)) {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            try {
                // A cancel stops the loop between entries; readM3u also checks it between lines.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    String type = element(types, i);
                    String description = element(descriptions, i);
                    if (TYPE_PLAYLIST.equals(type)) {
                        // An M3U entry's tracks are inserted at its position, so the surrounding
                        // order is kept and each track takes the entry's description.
                        readM3u(files[i], description, items);
                    } else {
                        items.add(new AudioItem(files[i], element(titles, i), description, mediaType(type, files[i])));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                setState(PlaylistFile.FileState.FAILED);
                return null;
            }
            // A cancel during the loop makes this refuse DONE, so a partly built list is thrown
            // away and null returned.
            if (!setState(PlaylistFile.FileState.DONE)) {
                return null;
            }
            // currentIndex stays -1 and playbackState Stopped; only the expander's descriptive
            // fields and modes are copied.
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.folder = folder;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Leaves a cancelled expander cancelled. */
        private boolean setState(PlaylistFile.FileState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        private static String element(String[] array, int index) {
            // Tolerates a null array and a short array by giving null.
            return array != null && index < array.length ? array[index] : null;
        }

        /**
         * Adds the tracks of an M3U file: every line that is not empty and not a comment is a
         * track, titled by the "#EXTINF:secs,title" line before it or else by its file name.
         */
        private void readM3u(String file, String description, List<AudioItem> items) throws IOException {
            InputStream in;
            if (isHttp(file)) {
                // Remote M3U files are fetched over HTTP with 15-second connect and read timeouts;
                // a timeout surfaces as an IOException and fails the build.
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else if (context != null) {
                in = context.getAssets().open(folder == null || folder.isEmpty() ? file : folder + "/" + file);
            } else {
                throw new IOException("No context to read the asset " + file);
            }
            // Closing the reader also closes the asset or HTTP input stream beneath it.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String trackTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:123,Song A" gives the title "Song A"; with no comma, the title
                        // is null and the next track falls back to its file name.
                        trackTitle = (comma != -1 ? line.substring(comma + 1).trim() : null);
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String name = (trackTitle != null ? trackTitle : line.substring(line.lastIndexOf('/') + 1));
                        items.add(new AudioItem(line, name, description, mediaType(null, line)));
                        // Cleared so an EXTINF title applies only to the track right after it.
                        trackTitle = null;
                    }
                }
            }
        }
    }

    /**
     * Writes a playlist to an app-private JSON file and reads it back. A manager may set state to
     * CANCELLED from another thread while the file is opened.
     */
    public static class PlaylistFile {

        public enum FileState {PENDING, RUNNING, DONE, CANCELLED, FAILED}

        /**
         * Volatile so a cancel written on another thread is seen by the read loop in open and by
         * setState.
         */
        public volatile FileState state = FileState.PENDING;
        /** Modification time of the opened file, in ms since the epoch. */
        public long lastModified;

        private Playlist playlist;
        private String content;

        /** To open and read a file. */
        public PlaylistFile() {
        }

        /** To write this playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            // If already cancelled, it returns quietly with content still null, and a later read
            // then throws.
            if (!setState(FileState.RUNNING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks and stops early when cancelled.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // The whole file is kept as one string; state remains RUNNING until read sets DONE
                // or FAILED.
                content = bytes.toString("UTF-8");
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            }
        }

        /** The playlist of the opened file. */
        public Playlist read(Context context) throws IOException {
            // open must have succeeded first; content is the only link between the two calls.
            if (content == null) {
                throw new IOException("No playlist file was opened");
            }
            try {
                JSONObject json = new JSONObject(content);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String source = string(object, "source");
                    AudioItem item = new AudioItem(string(object, "uri"), string(object, "title"),
                            string(object, "description"), source != null ? AudioItem.MediaType.valueOf(source) : null);
                    item.album = string(object, "album");
                    item.artist = string(object, "artist");
                    item.year = string(object, "year");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = string(json, "id");
                result.folder = string(json, "folder");
                result.title = string(json, "title");
                result.description = string(json, "description");
                result.author = string(json, "author");
                result.category = string(json, "category");
                result.artwork = string(json, "artwork");
                // A missing currentIndex gives -1, no current track.
                result.currentIndex = json.optInt("currentIndex", -1);
                // repeatMode, shuffleMode and playbackState are required, and their names must
                // match the enum constants, or the read fails as "Not a playlist file".
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                setState(FileState.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(FileState.FAILED);
                throw new IOException("Not a playlist file", e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            // The returned flag is ignored here, so writing goes ahead even for a cancelled
            // PlaylistFile.
            setState(FileState.RUNNING);
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to write");
                }
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose value put is null, so null fields are left out of
                    // the file and string() reads them back as null.
                    array.put(new JSONObject()
                            .put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year)
                            .put("source", item.source != null ? item.source.name() : null));
                }
                JSONObject json = new JSONObject()
                        .put("id", playlist.id).put("folder", playlist.folder).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("artwork", playlist.artwork)
                        .put("items", array).put("currentIndex", playlist.currentIndex)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("playbackState", playlist.playbackState.name());
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(FileState.DONE);
            } catch (IOException | JSONException e) {
                setState(FileState.FAILED);
                // Callers see only IOException; a JSONException arrives wrapped as its cause.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Leaves a cancelled file cancelled. */
        private boolean setState(FileState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        private static String string(JSONObject json, String name) {
            // isNull is also true for a missing key, so both absent and JSON null give null.
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
