/*
 * Robolectric tests that drive screen Audio206228 through its ActivityController and check what a
 * user would see: playback state in AudioService, view text, dialogs, saved preferences and the
 * intents the screen starts. setUp starts the host with the two services, each test opens the
 * screen with open(), and tearDown destroys any open screen, stops the host, clears DataSource
 * state and stops a status-page server if one was made. The helpers wrap clicks, options menu
 * picks and row context-menu picks, and each is followed by AndroidHost.pump so queued work has
 * run before the next assertion. Tests that need their own playlist write it to the saved playlist
 * file before opening, because an open loads that file once it exists.
 */
package com.callador.kicaumania;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of screen Audio206228, done as a user does them on the placeholder playlist
 * (Tone 1, then Tone 2 and Tone 3 from more_tones.m3u), with the screen opened by the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio206228Test {
    /**
     * Asset folder of the playlist; the ringtone test also expects it back as the folder extra of
     * each SetRingtoneService request.
     */
    private static final String FOLDER = "Audio206228/playlist_682254_672437_206228";
    /**
     * Name in the app's files directory of the saved playlist; tests edit or write it before an
     * open to control what the screen shows.
     */
    private static final String PLAYLIST_FILE = "Audio206228_playlist.json";
    /**
     * Prefix of the SetRingtoneService extra keys; the suffixes are added where the requests are
     * checked.
     */
    private static final String RINGTONE_EXTRA = "com.callador.kicaumania.SetRingtoneService.";
    /**
     * Group ids of the row context-menu entries; rowMenu picks an entry by group id, not by item
     * id.
     */
    private static final int ROW_RINGTONE = 1;
    private static final int ROW_NOTIFICATION = 2;
    private static final int ROW_ALARM = 3;
    private static final int ROW_SHARE = 4;
    private static final int ROW_TRACK_INFO = 6;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so tearDown can destroy a screen that the test left open.
     */
    private ActivityController<Audio206228> controller;
    private Audio206228 screen;
    /**
     * Set only by the tests that serve a status page; it stays null otherwise, which is why
     * tearDown checks it.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // The service names here must match the name that service() looks up.
        AndroidHost.start("com.callador.kicaumania.AudioService", "com.callador.kicaumania.AudioCacheService");
    }

    @After
    public void tearDown() {
        // A screen left open would keep its receivers registered with the app-wide
        // LocalBroadcastManager, and they would answer the next test's broadcasts.
        if (controller != null && !controller.get().isDestroyed()) {
            // The isDestroyed check skips screens a test already shut with close(), since
            // destroying one twice would fail.
            controller.pause().stop().destroy();
        }
        AndroidHost.stop();
        // Clears the static file-descriptor transform that the track info test sets, so it does
        // not leak into later tests.
        DataSource.reset();
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    private void open(Intent intent) {
        // setup() runs the screen through create, start, resume and making it visible, as a real
        // launch does.
        controller = Robolectric.buildActivity(Audio206228.class, intent).setup();
        screen = controller.get();
        // Lets the work the screen queued while opening, such as autoplay, run before the test
        // looks at it.
        AndroidHost.pump();
    }

    private void open() {
        open(AndroidHost.launcherIntent(Audio206228.class));
    }

    private void close() {
        // Runs the lifecycle down in reverse order; the pump lets work queued on destroy finish
        // before the next open.
        controller.pause().stop().destroy();
        AndroidHost.pump();
    }

    private static AudioService service() {
        return AndroidHost.service("com.callador.kicaumania.AudioService");
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        // Without a measure and layout pass the RecyclerView attaches no child rows, and
        // getChildCount would return 0.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // Only rows that fit in this 480 by 800 area are attached, so rowTitles sees only the rows
        // shown on screen.
        list.layout(0, 0, 480, 800);
        return list;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AndroidHost.pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        AndroidHost.pump();
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    private void rowMenu(int row, int group) {
        // The builder is filled by the row view's own createContextMenu, so it holds exactly the
        // entries the screen adds for that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Picks the first entry of the group, and the screen must report the selection as
                // handled.
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        // Fails the test when the screen left no entry of that group on the row.
        throw new AssertionError("row " + row + " has no entry of group " + group);
    }

    /** Opens a row's track info: the progress dialog first, then the info dialog. */
    private Dialog trackInfo(int row) throws Exception {
        rowMenu(row, ROW_TRACK_INFO);
        // The progress dialog must already be showing when the menu pick returns, before any
        // loading has finished.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // loadTask can be null when no background load is started; the second pick in the live
        // stream test finds it that way, since no second request reaches the server.
        if (screen.loadTask != null) {
            // Waits at most five seconds for the load and throws on timeout, so a hung load fails
            // the test instead of blocking it.
            screen.loadTask.get(5, TimeUnit.SECONDS);
        }
        // The load's result reaches the screen only on the main thread; after this pump the
        // progress dialog is gone and the info dialog is the latest one.
        AndroidHost.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertTrue(info instanceof AlertDialog && info.isShowing());
        return info;
    }

    /** Presses a dialog's positive button; the dialog hands the click on through the main looper. */
    private static void press(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click handler runs only once the pump lets the posted click through.
        AndroidHost.pump();
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next share
        // in the order it was sent.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Leaves the saved playlist file with Tone 2 renamed, as a load from that file shows it. */
    private void renameToneTwoInSavedFile() throws Exception {
        // The file exists only after an earlier open has saved the playlist; without one,
        // readAllBytes throws.
        File saved = app.getFileStreamPath(PLAYLIST_FILE);
        String json = new String(Files.readAllBytes(saved.toPath()), UTF_8);
        // Only the quoted JSON string "Tone 2" is replaced, so other text that merely contains
        // Tone 2 stays as it was.
        Files.write(saved.toPath(), json.replace("\"Tone 2\"", "\"Tone two\"").getBytes(UTF_8));
    }

    @Test
    public void openingShowsThePlaylistExpandedThenLoadsItFromTheSavedFile() throws Exception {
        // The first open expands the playlist from resources and also saves it, which gives the
        // edit below a file to work on.
        open();
        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Tone 3"), rowTitles());
        close();

        renameToneTwoInSavedFile();
        // The second open shows the edited title, so this time the screen reads the saved file
        // instead of expanding again.
        open();
        assertEquals(Arrays.asList("Tone 1", "Tone two", "Tone 3"), rowTitles());
    }

    @Test
    public void transportControlsPlayPauseStopAndMoveWithTitleAndTimes() {
        open();
        // Opening from the launcher starts playback of the first track with no click.
        assertTrue(service().isPlaying());
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:01", text(R.id.time_total));

        // After pause, the play button takes the place of the pause button, and after play the two
        // swap back.
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(screen.findViewById(R.id.pause).isShown());

        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("Tone 2", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));

        // Stop leaves the title view as an empty string, not the last title.
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() {
        open();
        // With playback paused, the position read at the end is the seek target and not a later
        // point.
        click(R.id.pause);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(AndroidHost.TRACK_DURATION, seekBar.getMax());
        seekBar.setProgress(600);
        // The listener is called by hand with fromUser true, as a drag would call it; the
        // setProgress call alone reports a change that did not come from the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        AndroidHost.pump();
        assertEquals(600, service().getPosition());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKeptInPreferences() {
        open();
        // The modes are stored in a preferences file with this name, not one named after
        // Audio206228.
        SharedPreferences prefs = app.getSharedPreferences("com.callador.kicaumania.AudioActivity", Context.MODE_PRIVATE);

        // Each tap of an indicator moves to the next mode, shows a toast and stores the mode's
        // name right away.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // Menu items set a mode directly; turning shuffle off is stored as SEQUENTIAL.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        open();
        // Child 2 is the third row on screen, which holds Tone 3.
        list().getChildAt(2).performClick();
        AndroidHost.pump();
        assertTrue(service().isPlaying());
        assertEquals("Tone 3", service().getCurrentItem().title);
        assertEquals("Tone 3", text(R.id.track_title));
    }

    @Test
    public void sharesWhatIsPlayingAndARow() {
        open();
        // The menu share names the playing track, while the row share names that row's track, Tone
        // 2, even though Tone 1 is still playing.
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone 1"), sharedText());

        rowMenu(1, ROW_SHARE);
        assertEquals(screen.getString(R.string.listening_to, "Tone 2"), sharedText());
    }

    @Test
    public void refreshExpandsThePlaylistAgainFromItsResources() throws Exception {
        // The same steps as the first test, so the screen shows the edited saved file before the
        // refresh.
        open();
        close();
        renameToneTwoInSavedFile();
        open();
        assertEquals("Tone two", rowTitles().get(1));

        // Refresh ignores the saved file and expands the playlist from resources again, which
        // brings back Tone 2.
        menu(R.id.refresh);
        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Tone 3"), rowTitles());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsStatusPage() throws Exception {
        // Robolectric keys a file-descriptor source with this transform; keying by offset alone
        // lets the tags added here match the descriptor that the screen later opens for the same
        // asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor tone = app.getAssets().openFd(FOLDER + "/tone_1.ogg");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wren");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        // Port 0 lets the system choose a free port, which is read back to build the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Traced through the assertions below: 12 and 9 fill the current-listeners line, 30
            // the peak, 100 the maximum, 128 the bitrate, and Evening Song is added to the title
            // after a blank line.
            byte[] body = "<html><body>12,1,30,100,9,128,Evening Song</body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Builds a two-item playlist and writes it under PLAYLIST_FILE before open, so the screen
        // loads it instead of the placeholder playlist.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
        saved.id = Audio206228.class.getName();
        saved.folder = FOLDER;
        // The four arrays run in parallel, one entry per track: source, title, description and
        // kind.
        saved.expand(new String[] {"tone_1.ogg", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                new String[] {"Tone 1", "Night radio"}, new String[] {"A tone.", "A live stream."},
                new String[] {"asset", "live"});
        new Playlist.PlaylistFile(saved.build()).write(app, PLAYLIST_FILE);
        open();

        Dialog info = trackInfo(0);
        assertEquals("Tone 1", text(info, R.id.title_text));
        assertEquals("Wren", text(info, R.id.artist_text));
        assertEquals("Garden", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A tone.", text(info, R.id.description_text));
        press(info);

        info = trackInfo(1);
        // The title and the status lines are joined with the platform line separator, so the
        // expected text uses it too.
        String nl = System.lineSeparator();
        assertEquals("Night radio" + nl + nl + "Evening Song", text(info, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + nl
                + screen.getString(R.string.metadata_current_listeners, 12, 9) + nl
                + screen.getString(R.string.metadata_peak_listeners, 30) + nl
                + screen.getString(R.string.metadata_max_listeners, 100) + nl
                + screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        List<String> requests = new ArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same page, which holds no status numbers.
        server.createContext("/", exchange -> {
            // Records each requested path, so the test can count how often the status page was
            // fetched.
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = "<html><body>Not here</body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
        saved.id = Audio206228.class.getName();
        saved.folder = FOLDER;
        saved.expand(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                new String[] {"Night radio"}, new String[] {"A live stream."}, new String[] {"live"});
        new Playlist.PlaylistFile(saved.build()).write(app, PLAYLIST_FILE);
        open();

        Dialog info = trackInfo(0);
        assertEquals("Night radio", text(info, R.id.title_text));
        // When the page cannot be read as status, the status view is hidden and the title stands
        // alone.
        assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
        press(info);

        info = trackInfo(0);
        assertEquals("Night radio", text(info, R.id.title_text));
        // One request in all: the second info dialog did not fetch the page again.
        assertEquals(Arrays.asList("/7.html"), requests);
    }

    private List<Intent> ringtoneRequests() {
        List<Intent> requests = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop drains every started
        // service and keeps only the ringtone requests.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(started.getComponent().getClassName())) {
                requests.add(started);
            }
        }
        return requests;
    }

    @Test
    public void setsSoundsThroughTheWriteSettingsAndStoragePermissionFlows() {
        // The storage step of the flow runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Writing system settings is left to the user's grant, which is not given yet.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        open();
        // Throws away the services started while opening, so later calls see only what the row
        // actions start.
        ringtoneRequests();

        // The first ringtone pick shows a dialog, and its positive button leads to the
        // write-settings screen with request code 50.
        rowMenu(1, ROW_RINGTONE);
        press(ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS");
        // Once the write-settings result is in, the screen asks for storage permission next, and
        // it still sends no ringtone request until that is granted.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", storage.requestedPermissions[0]);
        assertTrue(ringtoneRequests().isEmpty());

        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PackageManager.PERMISSION_GRANTED; the held ringtone action then goes through, and
        // the notification and alarm picks need no dialog.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {0});
        rowMenu(2, ROW_NOTIFICATION);
        rowMenu(0, ROW_ALARM);
        List<Intent> requests = ringtoneRequests();
        assertEquals(3, requests.size());
        // Each expected type and title lines up with the three picks in the order they were made:
        // row 1, row 2, then row 0.
        int[] types = {1, 2, 4};
        String[] titles = {"Tone 2", "Tone 3", "Tone 1"};
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], requests.get(i).getIntExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", 0));
            assertEquals(titles[i], ((AudioItem) requests.get(i).getParcelableExtra(RINGTONE_EXTRA + "AUDIO_ITEM")).title);
            assertEquals(FOLDER, requests.get(i).getStringExtra(RINGTONE_EXTRA + "AUDIO_FOLDER"));
        }
    }

    @Test
    public void autoplayStartsTrackZeroOrTheAskedTrackButNotFromTheNotification() {
        // A plain launch plays track 0; the test stops it before closing so the next open starts
        // from a stopped service.
        open();
        assertTrue(service().isPlaying());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        menu(R.id.stop);
        close();

        // The AutoPlayTrack extra picks the track by index, so 2 plays the third track.
        open(AndroidHost.launcherIntent(Audio206228.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service().isPlaying());
        assertEquals("Tone 3", service().getCurrentItem().title);
        menu(R.id.stop);
        // A recreation, as on rotation, does not play the asked track again.
        controller.recreate();
        screen = controller.get();
        AndroidHost.pump();
        assertTrue(service().isStopped());
        // Leaves the service paused on Tone 3 before the notification open.
        click(R.id.play);
        click(R.id.pause);
        close();

        // Opening from the notification starts no playback, so the service stays paused on the
        // track it already had.
        open(AndroidHost.launcherIntent(Audio206228.class).putExtra("fromNotification", true));
        assertTrue(service().isPaused());
        assertEquals("Tone 3", service().getCurrentItem().title);
    }

    @Test
    public void recreationKeepsTheOpenTrackInfoDialogAndTheStatusText() throws Exception {
        open();
        trackInfo(0);

        // Recreating with the info dialog open must bring it back with the same track, and the
        // status title must come back as well.
        controller.recreate();
        screen = controller.get();
        AndroidHost.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone 1", text(info, R.id.title_text));
        assertEquals("Tone 1", text(R.id.track_title));
    }

    @Test
    public void aRowActionWhoseTrackIsGoneOnlyShowsItsToast() {
        open();
        // This entry is made outside any row long-press, so the screen has no row from which to
        // find a track.
        MenuItem share = new ContextMenuBuilder(screen).add(ROW_SHARE, 7, 0, "Share");
        assertTrue(screen.onContextItemSelected(share));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // Apart from the toast nothing happens: no share intent is started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
