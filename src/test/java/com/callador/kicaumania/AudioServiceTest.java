/*
 * Tests AudioService through the intents a screen sends and the local broadcasts the service
 * emits. Playlists are built from asset file names with PlaylistExpander, handed to the service,
 * and started with its play action. AndroidHost.pump delivers each start. Idling the main looper
 * for a given number of milliseconds advances playback, so track ends, pauses and positions can be
 * checked. One receiver collects the broadcasts, and the tests read them back by action as ordered
 * lists of string extras.
 */
package com.callador.kicaumania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The screen's class name serves as the playlist id, which the notification's reopen intent
     * must target. FOLDER is the asset folder the tracks are read from.
     */
    private static final String SCREEN = "com.callador.kicaumania.Audio206195";
    private static final String FOLDER = "Audio206195/playlist_682254_672437_206195";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        AndroidHost.start("com.callador.kicaumania.AudioService");
        service = AndroidHost.service("com.callador.kicaumania.AudioService");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.callador.kicaumania.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        AndroidHost.stop();
    }

    /**
     * Titles tracks Track 1, Track 2 and so on, all of type asset, and passes the same titles
     * array for both title arguments.
     */
    private Playlist playlist(String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = SCREEN;
        expander.folder = FOLDER;
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + (i + 1);
            types[i] = "asset";
        }
        return expander.expand(files, titles, titles, types).build();
    }

    /** What a screen does: hand the service its playlist, then start it with an action. */
    private void send(String action, int trackIndex) {
        // PLAYER_TYPE 0 travels with the index. A negative index sends the bare action, as pause
        // does.
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", trackIndex)
                    .putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
        }
        context.startService(intent);
        AndroidHost.pump();
    }

    /**
     * The playlist is handed over before the intent, because the intent carries only an index into
     * it.
     */
    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
        send(service.getPlayAction(), index);
    }

    /**
     * A null extra name yields an empty string per broadcast, for counting. A missing extra
     * becomes the text "null" through String.valueOf.
     */
    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.callador.kicaumania.broadcast." + action)) {
                values.add(extra == null ? "" : String.valueOf(intent.getExtras().get("com.callador.kicaumania.extra." + extra)));
            }
        }
        return values;
    }

    /**
     * Advances the main looper by that much virtual time and runs any playback callbacks that fall
     * due within it.
     */
    private void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsATwoTrackPlaylistThroughItsIntentsAndBroadcasts() {
        Playlist playlist = playlist("tone_1.ogg", "tone_2.ogg");
        play(playlist, 0);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // The duration reported is the host's fixed TRACK_DURATION.
        assertEquals(AndroidHost.TRACK_DURATION, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // Tapping the notification reopens the screen named by the playlist id, flagged with
        // fromNotification.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // The seek gives the single POSITION_CHANGED. The two waits together run past the end of
        // both tracks. Each track goes Preparing then Playing, and the last ends in Stopped.
        service.seekTo(400);
        playFor(600);
        playFor(AndroidHost.TRACK_DURATION);

        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), received("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("0", "0", "0", "0", "0"), received("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals(Arrays.asList("Track 1", "Track 2"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(2, received("TRACK_CHANGED", null).size());
        assertEquals(Arrays.asList("400"), received("POSITION_CHANGED", "SEEK_POSITION"));
        // Playback ends on index 1, the playlist records Stopped, and the foreground notification
        // is removed.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playsATrackOfAPlaylistItHasToLoadFirst() throws Exception {
        Playlist saved = playlist("tone_1.ogg", "tone_2.ogg");
        // The playlist is written to a file so the service must load it through the PendingIntent
        // from createLoadIntent.
        new Playlist.PlaylistFile(saved).write(context, "Audio206195_playlist.json");
        PendingIntent load = PendingIntent.getService(context, 1,
                Audio206195_PlaylistManager.createLoadIntent(context, "Audio206195_playlist.json"), 0);

        // The intent AudioCacheService sends once a download has finished.
        Intent intent = new Intent("com.callador.kicaumania.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.callador.kicaumania.extra.TRACK_INDEX", 1)
                .putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0)
                .putExtra("com.callador.kicaumania.extra.PLAYLIST_ID", SCREEN)
                .putExtra("com.callador.kicaumania.extra.PLAYLIST_MANAGER_PREFIX", Audio206195_PlaylistManager.getPrefix())
                .putExtra("com.callador.kicaumania.extra.PLAYLIST_LOAD_INTENT", load);
        // The intent carries a playlist id, a manager prefix and a load intent instead of a
        // playlist object, and is sent through a PendingIntent.
        PendingIntent.getService(context, 2, intent, 0).send();
        AndroidHost.pump();

        // The service now holds the loaded playlist at index 1, playing its second title.
        assertEquals(SCREEN, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track 2", service.getTitle());
    }

    @Test
    public void aTrackEndGoesOnAsTheRepeatModeSays() {
        // Each mode gets a fresh playlist and starts on the last track. When it ends, ALL_TRACKS
        // wraps to index 0, OFF stops on index 1, and any other mode keeps playing index 1.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = playlist("tone_1.ogg", "tone_2.ogg");
            play(playlist, 1);
            service.setRepeatMode(mode);
            playFor(AndroidHost.TRACK_DURATION);

            int expectedIndex = (mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 1);
            AudioService.PlaybackState expectedState = (mode == Playlist.RepeatMode.OFF
                    ? AudioService.PlaybackState.Stopped : AudioService.PlaybackState.Playing);
            // The mode name is the assertion message, so a failure shows which mode broke.
            assertEquals(mode.name(), expectedIndex, playlist.getCurrentIndex());
            assertEquals(mode.name(), expectedState, service.getPlaybackState());
        }
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumesIt() {
        Playlist playlist = playlist("tone_1.ogg", "tone_2.ogg");
        play(playlist, 0);
        // Pauses after 300 ms. The next 2000 ms must leave the position unchanged, and the
        // foreground notification is dropped while paused.
        playFor(300);
        send(service.getPauseAction(), -1);
        playFor(2000);

        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(300, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        // Playing the current index resumes instead of restarting: only Playing is broadcast, with
        // no Preparing, and 300 + 200 gives position 500.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        playFor(200);

        assertEquals(Arrays.asList("Playing"), received("STATE_CHANGED", "STATE"));
        assertEquals(500, service.getPosition());
    }

    @Test
    public void aTrackThatCannotBePreparedStopsWithAnError() {
        // A file missing from the assets cannot be prepared. The service goes straight to Stopped,
        // sends audio_unable_to_play with the track title, and reports position -1.
        play(playlist("missing.ogg"), 0);

        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(Arrays.asList("Stopped"), received("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList(context.getString(R.string.audio_unable_to_play, "Track 1")),
                received("ERROR", "ERROR_MESSAGE"));
        assertEquals(-1, service.getPosition());
    }
}
