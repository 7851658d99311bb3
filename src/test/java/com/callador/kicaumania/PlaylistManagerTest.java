/*
 * Robolectric tests that drive the per-screen playlist manager services with intents and check the
 * local broadcasts they send back. A receiver stores each broadcast's action in `received`, with
 * PREFIX cut off and any STATUS extra appended. send() clears that list, starts the service, pumps
 * AndroidHost and returns a copy. The first test runs load (nothing saved), expand-and-save,
 * reload (fresh), then backdates the file to get STALE. The second checks, for eight screens, that
 * a PLAY waiting on a missing playlist starts once that screen's manager expands one.
 */
package com.callador.kicaumania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions carry the screen segment "Audio206208." but EXTRA does not, so the same extra keys
     * serve every manager, as the second test relies on.
     */
    private static final String PREFIX = "com.callador.kicaumania.Audio206208.PlaylistManager.";
    private static final String EXTRA = "com.callador.kicaumania.PlaylistManager.extra.";
    private static final String FILENAME = "Audio206208_playlist.json";
    /**
     * 86,400,000 ms, sent as MAX_AGE_MILLISECS on every load. The last step backdates the file one
     * hour past this.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Shared by the receiver and send(). Each send clears it first, so a result holds only the
     * broadcasts caused by that one request.
     */
    private final List<String> received = new ArrayList<>();

    /** Sends a request the way the screen does, and answers what it broadcasts back. */
    private List<String> send(Intent intent) {
        received.clear();
        // Every request names the same file, so LOAD reads what EXPAND saved, in the app's files
        // directory as getFileStreamPath shows.
        context.startService(intent.putExtra(EXTRA + "FILENAME", FILENAME));
        AndroidHost.pump();
        // Returns a copy so the next send's clear() cannot empty a list a caller still holds.
        return new ArrayList<>(received);
    }

    private Intent load() {
        return new Intent(PREFIX + "action.LOAD", null, context, Audio206208_PlaylistManager.class)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    @After
    public void tearDown() {
        // Every test calls AndroidHost.start() itself, so the host is stopped after each one.
        AndroidHost.stop();
    }

    @Test
    public void loadExpandSaveRound() {
        AndroidHost.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent matches an IntentFilter only if the filter lists every category the intent
        // has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, action PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with STATUS
                // "NOT_FOUND" is stored as "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND".
                received.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
            }
        }, filter);

        // Nothing has been saved yet, so the first load reports NOT_FOUND.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"), send(load()));

        Playlist.PlaylistExpander compressed = new Playlist.PlaylistExpander(context);
        compressed.folder = "Audio206208/playlist_682254_672437_206208";
        compressed.id = "com.callador.kicaumania.Audio206208";
        // The manager is given a playlist with only folder and id. EXPAND fills in its tracks from
        // the four resource arrays.
        Audio206208_PlaylistManager.setPlaylist(compressed.build());
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, context, Audio206208_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio206208_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio206208_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio206208_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio206208_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes one request give two broadcasts, expanded before saved.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), send(expand));
        File file = context.getFileStreamPath(FILENAME);
        assertTrue(file.exists());

        // Clearing the in-memory playlist forces the next LOAD to read it back from the file.
        Audio206208_PlaylistManager.setPlaylist(null);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"), send(load()));
        Playlist loaded = Audio206208_PlaylistManager.getPlaylist();
        assertEquals("com.callador.kicaumania.Audio206208", loaded.id);
        assertEquals("Audio206208/playlist_682254_672437_206208", loaded.folder);
        assertEquals(3, loaded.size());
        assertEquals(PlaylistStatus.FRESH, Audio206208_PlaylistManager.getStatus(context));

        // setLastModified returns false when it fails, so it is asserted. Now minus DAY minus
        // 3,600,000 ms is older than the one-day maximum age.
        assertTrue(file.setLastModified(System.currentTimeMillis() - DAY - 3600000L));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED STALE"), send(load()));
    }

    @Test
    public void anExpandedPlaylistStartsThePlayThatWaitsForIt() throws Exception {
        AndroidHost.start();
        AudioService service = AndroidHost.service("com.callador.kicaumania.AudioService");
        // Insertion order keeps the screens in a fixed order. The managers' setters differ in
        // name, so each one is passed as a method reference.
        Map<String, Consumer<Playlist>> managers = new LinkedHashMap<>();
        managers.put("Audio206195", Audio206195_PlaylistManager::setLoadedPlaylist);
        managers.put("Audio206196", Audio206196_PlaylistManager::setCurrentPlaylist);
        managers.put("Audio206201", Audio206201_PlaylistManager::setLoadedPlaylist);
        managers.put("Audio206208", Audio206208_PlaylistManager::setPlaylist);
        managers.put("Audio206213", Audio206213_PlaylistManager::setLoadedPlaylist);
        managers.put("Audio206219", Audio206219_PlaylistManager::setCurrentPlaylist);
        managers.put("Audio206224", Audio206224_PlaylistManager::setCurrentPlaylist);
        managers.put("Audio206228", Audio206228_PlaylistManager::setCurrentPlaylist);
        for (Map.Entry<String, Consumer<Playlist>> manager : managers.entrySet()) {
            String screen = manager.getKey();
            // Builds the class name from the key, e.g. "Audio206195" gives
            // Audio206195_PlaylistManager. A missing class throws, which the test declares.
            Class<?> managerClass = Class.forName("com.callador.kicaumania." + screen + "_PlaylistManager");
            String action = "com.callador.kicaumania." + screen + ".PlaylistManager.action.";
            // A play of track 2 that waits for a playlist whose saved file is missing.
            Intent load = new Intent(action + "LOAD", null, context, managerClass)
                    .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
            // TRACK_INDEX is zero-based, so 1 is the second track, hence "Tone 2" below. The LOAD
            // inside the PendingIntent names a file this test never writes.
            context.startService(new Intent("com.callador.kicaumania.audio.action.PLAY", null, context, AudioService.class)
                    .putExtra("com.callador.kicaumania.extra.TRACK_INDEX", 1)
                    .putExtra("com.callador.kicaumania.extra.PLAYLIST_ID", "com.callador.kicaumania." + screen)
                    .putExtra("com.callador.kicaumania.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0)));
            AndroidHost.pump();

            Playlist.PlaylistExpander compressed = new Playlist.PlaylistExpander(context);
            // substring(5) drops "Audio", so "Audio206195" gives folder
            // "Audio206195/playlist_682254_672437_206195".
            compressed.folder = screen + "/playlist_682254_672437_" + screen.substring(5);
            compressed.id = "com.callador.kicaumania." + screen;
            manager.getValue().accept(compressed.build());
            Intent expand = new Intent(action + "EXPAND", null, context, managerClass);
            for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // "FILES" becomes "Audio206195_track_files". "TRACK_TYPES" lowercases to
                // "track_types", loses "track_" and gives "Audio206195_track_types". getIdentifier
                // returns 0 when no such array exists.
                String name = screen + "_track_" + array.toLowerCase().replace("track_", "");
                expand.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(name, "array", context.getPackageName()));
            }
            context.startService(expand);
            AndroidHost.pump();
            // The screen name is the assertion message, so a failure says which manager broke.
            assertEquals(screen, "Tone 2", service.getTitle());
            assertEquals(screen, AudioService.PlaybackState.Playing, service.getPlaybackState());
        }
    }
}
