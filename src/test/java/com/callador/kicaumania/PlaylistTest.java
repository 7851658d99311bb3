/*
 * Robolectric unit tests for Playlist, its PlaylistExpander and PlaylistFile helpers, and
 * AudioItem. They cover expanding resource arrays and M3U lists into tracks, writing and reading a
 * saved playlist file, track advance under repeat and shuffle modes, and parceling an item.
 * tracks(n) builds plain asset playlists for the tests that need no resources.
 */
package com.callador.kicaumania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Asset folder that the Audio206195 arrays and the saved-file tests use.
     */
    private static final String FOLDER = "Audio206195/playlist_682254_672437_206195";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Item i gets "tone_i.ogg" as its file, title and description, all typed "asset". For example,
     * tracks(3) holds tone_0.ogg to tone_2.ogg, with id "list" and title "List".
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "tone_" + i + ".ogg";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("list", "List").expand(files, files, files, types).build();
    }

    /** As a screen and its manager do it: the screen's empty list, expanded by the manager. */
    @Test
    public void expandsTheResourceArraysWithTheirM3u() {
        // Checks that the Audio206195 arrays are expandable before the test expands them.
        assertTrue(Playlist.isExpandable(app, R.array.Audio206195_track_types, R.array.Audio206195_track_files));
        Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
        screen.id = "Audio206195";
        screen.folder = FOLDER;
        Playlist compressed = screen.build();

        // Like the manager, it starts a new expander from the compressed list's id and title and
        // copies its folder across.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(compressed.id, compressed.title);
        expander.folder = compressed.folder;
        Resources res = app.getResources();
        Playlist playlist = expander.expand(res.getStringArray(R.array.Audio206195_track_files),
                res.getStringArray(R.array.Audio206195_track_titles),
                res.getStringArray(R.array.Audio206195_track_descriptions),
                res.getStringArray(R.array.Audio206195_track_types)).build();

        assertEquals("Audio206195", playlist.id);
        assertEquals(FOLDER, playlist.folder);
        // isSameAs still holds between the expanded and the compressed list even though only one
        // has tracks.
        assertTrue(playlist.isSameAs(compressed));
        assertEquals(3, playlist.size());
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) {
            AudioItem item = playlist.getItem(i);
            // Files are named from 1 while indices count from 0, so index 0 is "tone_1.ogg".
            assertEquals("tone_" + (i + 1) + ".ogg", item.uri);
            assertTrue(item.isAsset());
            titles[i] = item.title;
        }
        assertArrayEquals(new String[] {"Tone 1", "Tone 2", "Tone 3"}, titles);
        assertEquals("Two more placeholder tones.", playlist.getItem(2).description);
    }

    @Test
    public void expandsAnM3uOverHttp() throws Exception {
        // Port 0 lets the system choose a free port. The URL reads it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // One #EXTINF entry with a title, an absolute http URL, a blank line and a relative
            // name. Size 3 below means the blank line adds no item and the "live" row adds one.
            byte[] body = "#EXTM3U\n#EXTINF:5,Remote one\nhttp://127.0.0.1/a.mp3\n\nb.ogg\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            Playlist playlist = new Playlist.PlaylistExpander("id", "t").expand(new String[] {url, "http://127.0.0.1/live"},
                    new String[] {"List", "Radio"}, new String[] {"d", "r"}, new String[] {"playlist", "live"}).build();

            assertEquals(3, playlist.size());
            // The title comes from #EXTINF. b.ogg has none, so its file name becomes its title.
            // The http entry is downloadable and the relative one is an asset.
            assertEquals("Remote one", playlist.getItem(0).title);
            assertTrue(playlist.getItem(0).isDownloadable());
            assertEquals("b.ogg", playlist.getItem(1).title);
            assertTrue(playlist.getItem(1).isAsset());
            assertTrue(playlist.getItem(2).source.isLive());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aMissingM3uOrACancelGivesNoPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = FOLDER;
        // absent.m3u does not exist in FOLDER. build() gives null while isCancelled stays false,
        // which tells a failure from a cancel.
        expander.expand(new String[] {"absent.m3u"}, new String[] {"x"}, new String[] {"x"}, new String[] {"playlist"});
        assertNull(expander.build());
        assertFalse(expander.isCancelled());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "t");
        // A cancel before any expand also makes build() give null, this time with isCancelled
        // true.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void aPlaylistFileReadsBackWhatWasWritten() throws Exception {
        Playlist playlist = tracks(3);
        playlist.folder = FOLDER;
        playlist.getItem(1).artist = "Someone";
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.playbackState = AudioService.PlaybackState.Paused;
        new Playlist.PlaylistFile(playlist).write(app, "Audio206195_playlist.json");
        File file = app.getFileStreamPath("Audio206195_playlist.json");
        // A fixed time of 1,000,000,000,000 ms lets the test check that open() reports it as
        // lastModified before read() is called.
        assertTrue(file.setLastModified(1_000_000_000_000L));

        Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
        loader.open(app, "Audio206195_playlist.json");
        assertEquals(1_000_000_000_000L, loader.lastModified);
        Playlist read = loader.read(app);

        assertFalse(loader.isFailed() || loader.isCancelled() || loader.isRunning());
        assertEquals("list", read.id);
        assertEquals(FOLDER, read.folder);
        // matches compares the lists. Artist, current index, modes and playback state are asserted
        // one by one because they are saved too.
        assertTrue(read.matches(playlist));
        assertEquals("Someone", read.getItem(1).artist);
        assertTrue(read.getItem(1).isAsset());
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(AudioService.PlaybackState.Paused, read.playbackState);
    }

    @Test
    public void aMissingFileIsNotFound() throws Exception {
        Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
        try {
            // open must throw FileNotFoundException and leave isFailed set. fail() catches a call
            // that returns normally.
            loader.open(app, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.isFailed());
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // With the default repeat mode, an automatic advance from the last of three tracks returns
        // false and stays on 2. A manual one wraps to 0, and previous() from 0 wraps to 2.
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        // ONE_TRACK makes an automatic advance stay on 1 and return true, but a manual advance
        // still moves on to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS makes an automatic advance from the last track wrap to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aShuffledCycleVisitsEveryTrackOnce() {
        // Eight tracks starting at 5. After shuffle() the cycle begins at the current track, so
        // order[0] is 5.
        Playlist playlist = tracks(8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        Set<Integer> visited = new HashSet<>();
        int[] order = new int[8];
        for (int i = 0; i < 8; i++) {
            order[i] = playlist.getCurrentIndex();
            assertTrue(visited.add(order[i]));
            // The first seven advances return true and the eighth, at the end of the cycle,
            // returns false. visited.add fails if any track repeats.
            assertEquals(i < 7, playlist.advance(Playlist.TrackAdvance.AUTOMATIC));
        }
        assertEquals(5, order[0]);
        // The last advance left the current track on order[7], so previous() goes back to
        // order[6].
        assertTrue(playlist.previous());
        assertEquals(order[6], playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.advance(Playlist.TrackAdvance.MANUAL);
        // In sequential mode a manual advance goes to the next index, wrapping, e.g. order[6] = 7
        // gives 0.
        assertEquals((order[6] + 1) % 8, playlist.getCurrentIndex());
    }

    /** Items travel in intents (SetRingtoneService's AUDIO_ITEM) and saved state. */
    @Test
    public void anItemSurvivesAParcel() {
        // A LIVE item with year set after construction, to check that fields outside the
        // constructor survive too.
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "About A", AudioItem.MediaType.LIVE);
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertTrue(copy.matches(item));
        assertEquals("About A", copy.description);
        assertEquals("1999", copy.year);
        assertTrue(copy.source.isLive());
        // The empty item must not match a real one.
        assertFalse(AudioItem.empty().matches(copy));
    }
}
