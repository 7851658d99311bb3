/*
 * Drives the Audio206208 screen under Robolectric as a user would, then checks what changed in the
 * playing service, the shared preferences, the saved playlist file, the system sound settings and
 * the cache service. Each test opens the screen through a controller built from a launcher intent
 * and acts through view clicks, options-menu items or row context-menu entries. After each action
 * it pumps the host so that services and posted work settle before it asserts. setUp starts both
 * services and tearDown clears the metadata data sources, stops any local HTTP server and stops
 * the host. Several tests close and reopen the screen to see what survives in the saved file or in
 * the service.
 */
package com.callador.kicaumania;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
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
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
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
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of screen Audio206208, done as a user does them on the placeholder playlist
 * (Tone 1, then Tone 2 and Tone 3 from more_tones.m3u).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio206208Test {
    /**
     * Asset folder holding the playlist's tone files; tagToneOne and the saved playlist in the
     * track-info test both read from it.
     */
    private static final String FOLDER = "Audio206208/playlist_682254_672437_206208";
    /**
     * Name of the playlist file the screen keeps in the app's private files directory; tests read
     * and rewrite it through getFileStreamPath.
     */
    private static final String PLAYLIST_FILE = "Audio206208_playlist.json";
    /**
     * Preferences file in which the screen stores the modes, under the keys PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private static final String PREFS = "com.callador.kicaumania.AudioActivity";
    /**
     * Group ids of the row context-menu entries; rowMenu matches on the group id, so each value
     * must equal the group the screen gives that entry.
     */
    private static final int ROW_RINGTONE = 1;
    private static final int ROW_NOTIFICATION = 2;
    private static final int ROW_ALARM = 3;
    private static final int ROW_SHARE = 4;
    private static final int ROW_TRACK_INFO = 6;

    /**
     * The single Robolectric application, used for assets, preferences, private files and system
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every open, so close and recreate always act on the latest screen.
     */
    private ActivityController<Audio206208> controller;
    private Audio206208 screen;
    /**
     * Only the track-info test creates it; tearDown stops it when it is non-null.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Both services are started before any screen opens; service() and the cache test later
        // look them up by these same names.
        AndroidHost.start("com.callador.kicaumania.AudioService", "com.callador.kicaumania.AudioCacheService");
    }

    @After
    public void tearDown() {
        // Drops the file-descriptor transform and the registered tags so metadata set in one test
        // cannot reach the next.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
        AndroidHost.stop();
    }

    /** Runs the app until it is quiet; the machine may be slow, so it is given time. */
    private static void pump() {
        AndroidHost.pump(10000);
    }

    private void open(Intent intent) {
        // setup() runs the activity through create, start and resume; the pump then lets the
        // service connection and any autoplay finish before the caller asserts.
        controller = Robolectric.buildActivity(Audio206208.class, intent).setup();
        screen = controller.get();
        pump();
    }

    private void open() {
        open(AndroidHost.launcherIntent(Audio206208.class));
    }

    private void close() {
        // Runs the full pause, stop, destroy order so the next open builds a fresh activity; later
        // tests rely on the saved playlist file existing after this.
        controller.pause().stop().destroy();
        pump();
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
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView creates no child views until it is measured and laid out; without this
        // getChildCount is 0 and rowTitles would be empty.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        // Only laid-out children are counted, so the list holds the titles of the rows that fit in
        // the 480 by 800 area.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Waits for the AsyncTasks the screen started (they run one after another), then pumps. */
    private static void awaitBackgroundTasks() throws Exception {
        // SERIAL_EXECUTOR runs one task at a time in submission order, so once this empty task
        // completes every task queued before it has finished.
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        // The five-second limit makes the test fail rather than hang if a background task never
        // ends.
        last.get(5, TimeUnit.SECONDS);
        // Lets the results that the finished tasks posted to the main thread run.
        pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        // Selects the options-menu item with this id, as a tap on it would.
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    private void rowMenu(int row, int group) {
        // Builds a fresh context menu, lets the row view fill it, and selects the first item whose
        // group matches; an AssertionError follows if no entry has that group.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The screen must report the item as handled.
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("row " + row + " has no entry of group " + group);
    }

    /** Opens a row's track info: the progress dialog first, then the info dialog. */
    private Dialog trackInfo(int row) throws Exception {
        rowMenu(row, ROW_TRACK_INFO);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog appears as soon as the entry is chosen, before any background work
        // has run.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        awaitBackgroundTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        // After the tasks finish, dialog id 3 must no longer be held by the screen.
        assertNull("the progress dialog is removed", shadowOf(screen).getDialogById(3));
        assertTrue(info instanceof AlertDialog && info.isShowing());
        return info;
    }

    private String sharedText() {
        // getNextStartedActivity consumes the intent, so each call reads the next share that was
        // sent.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Leaves the saved playlist file with Tone 2 renamed, as a reload from that file shows it. */
    private void renameToneTwoInSavedFile() throws Exception {
        File saved = app.getFileStreamPath(PLAYLIST_FILE);
        // Reads the whole JSON file, which exists only after an earlier open and close.
        String json = new String(Files.readAllBytes(saved.toPath()), UTF_8);
        // Replacing the quoted "Tone 2" changes only that title, so the rows ["Tone 1", "Tone 2",
        // "Tone 3"] reload as ["Tone 1", "Tone two", "Tone 3"], proving the list came from the
        // file.
        Files.write(saved.toPath(), json.replace("\"Tone 2\"", "\"Tone two\"").getBytes(UTF_8));
    }

    @Test
    public void openingShowsThePlaylistExpandedThenLoadsItFromTheSavedFile() throws Exception {
        open();
        // The first open yields the three titles from the screen's own resources.
        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Tone 3"), rowTitles());
        close();

        renameToneTwoInSavedFile();
        open();
        assertEquals(Arrays.asList("Tone 1", "Tone two", "Tone 3"), rowTitles());
    }

    @Test
    public void transportControlsPlayPauseStopAndMoveWithTitleAndTimes() {
        open();
        // Opening the screen starts playback of the first track without any click.
        assertTrue(service().isPlaying());
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:01", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(service().isPaused());
        // Pause and play swap: after a pause the play button shows, and after play the pause
        // button shows.
        assertTrue(screen.findViewById(R.id.play).isShown());
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(screen.findViewById(R.id.pause).isShown());

        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("Tone 2", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));

        menu(R.id.stop);
        assertTrue(service().isStopped());
        // Stopping empties the title text.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() {
        open();
        click(R.id.pause);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        seekBar.setProgress(600);
        // Calls the listener with fromUser true, as a drag does; progress 600 of a max of 1000
        // must read back as service position 600.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        pump();
        assertEquals(600, service().getPosition());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKeptInPreferences() {
        open();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Each indicator click shows a toast, stores the mode's enum name in preferences and sets
        // the mode on the service.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // The menu entries set the modes directly instead of cycling them.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        open();
        // Child 2 is the third row, Tone 3.
        list().getChildAt(2).performClick();
        pump();
        assertTrue(service().isPlaying());
        assertEquals("Tone 3", service().getCurrentItem().title);
        assertEquals("Tone 3", text(R.id.track_title));
    }

    @Test
    public void sharesWhatIsPlayingAndARow() {
        open();
        menu(R.id.share);
        // The options-menu share uses the title of the track now playing.
        assertEquals(screen.getString(R.string.listening_to, "Tone 1"), sharedText());

        // The row share uses that row's track (row 1, Tone 2), not the one playing (Tone 1).
        rowMenu(1, ROW_SHARE);
        assertEquals(screen.getString(R.string.listening_to, "Tone 2"), sharedText());
    }

    @Test
    public void refreshExpandsThePlaylistAgainFromItsResources() throws Exception {
        open();
        close();
        renameToneTwoInSavedFile();
        open();
        assertEquals("Tone two", rowTitles().get(1));

        // Refresh throws away the renamed title from the saved file and rebuilds the rows from the
        // screen's resources.
        menu(R.id.refresh);
        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Tone 3"), rowTitles());
    }

    /** Gives tone_1.ogg tags; the screen opens the asset itself, so its data source is named by offset. */
    private void tagToneOne() throws Exception {
        // Names every descriptor data source by its offset alone, so the key built here matches
        // the one made when the screen opens the same asset with its own descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor tone = app.getAssets().openFd(FOLDER + "/tone_1.ogg");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        // Only the key is needed after this, so the descriptor is closed at once.
        tone.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wren");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsStatusPage() throws Exception {
        tagToneOne();

        // Port 0 picks a free port, which is read back to build the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The assertions below read this line as 12 current listeners with 9 unique, 30 peak,
            // 100 maximum, bitrate 128 and the song Evening Song.
            byte[] body = "<html><body>12,1,30,100,9,128,Evening Song</body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Writes a saved file before opening, so the screen loads this two-item list in place of
        // its own tones; the parallel arrays give row 0 an asset and row 1 a live stream.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
        saved.id = Audio206208.class.getName();
        saved.folder = FOLDER;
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
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        close();

        open();
        info = trackInfo(1);
        String nl = System.lineSeparator();
        // The live title is the playlist title, a blank line, then the song title taken from the
        // status page.
        assertEquals("Night radio" + nl + nl + "Evening Song", text(info, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + nl
                + screen.getString(R.string.metadata_current_listeners, 12, 9) + nl
                + screen.getString(R.string.metadata_peak_listeners, 30) + nl
                + screen.getString(R.string.metadata_max_listeners, 100) + nl
                + screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
    }

    /** The title of the sound Android now uses for a ringtone type, or null. */
    private String soundTitle(int type) {
        // Null when no default sound is set for this type.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (sound == null) {
            return null;
        }
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            // The TITLE column of the first row, or null when the URI matches no row.
            return row.moveToFirst() ? row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)) : null;
        }
    }

    @Test
    public void setsSoundsThroughTheWriteSettingsAndStoragePermissionFlows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // An errored app-op leaves the app without write-settings access, so the ringtone entry
        // has to send the user to the system settings first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();

        rowMenu(1, ROW_RINGTONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The result is later delivered with this same intent, and the settings screen must be
        // asked for with request code 50.
        assertEquals(50, settings.requestCode);

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result arrives; the screen then asks for storage
        // permission, and the ringtone is still unset.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        pump();
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", storage.requestedPermissions[0]);
        assertNull(soundTitle(RingtoneManager.TYPE_RINGTONE));

        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PERMISSION_GRANTED; replying to the screen's own request code lets the pending
        // ringtone choice go ahead.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {0});
        pump();
        // The pending choice from row 1, Tone 2, is applied only after the grant.
        assertEquals("Tone 2", soundTitle(RingtoneManager.TYPE_RINGTONE));
        // With both permissions in place, these entries set their sounds without further prompts.
        rowMenu(2, ROW_NOTIFICATION);
        rowMenu(0, ROW_ALARM);
        pump();
        assertEquals("Tone 3", soundTitle(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Tone 1", soundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void autoplayStartsTrackZeroOrTheAskedTrackButNotFromTheNotification() {
        open();
        assertTrue(service().isPlaying());
        // Autoplay without an extra starts index 0.
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        menu(R.id.stop);
        close();

        // AutoPlayTrack 2 selects index 2, Tone 3.
        open(AndroidHost.launcherIntent(Audio206208.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service().isPlaying());
        assertEquals("Tone 3", service().getCurrentItem().title);
        click(R.id.pause);
        close();

        // An open marked as coming from the notification leaves the paused Tone 3 paused.
        open(AndroidHost.launcherIntent(Audio206208.class).putExtra("fromNotification", true));
        assertTrue(service().isPaused());
        assertEquals("Tone 3", service().getCurrentItem().title);
    }

    @Test
    public void recreationKeepsTheOpenTrackInfoDialogAndTheStatusText() throws Exception {
        tagToneOne();
        open();
        trackInfo(0);

        controller.recreate();
        // recreate() builds a new activity instance, so the field must be fetched again.
        screen = controller.get();
        pump();
        // Android shows a managed dialog again after recreation; Robolectric keeps no managed
        // dialogs across it, so the test asks for dialog 2 as Android's restore does.
        screen.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone 1", text(info, R.id.title_text));
        assertEquals("Wren", text(info, R.id.artist_text));
        // The main title shows the playing track again in the new instance.
        assertEquals("Tone 1", text(R.id.track_title));
    }

    @Test
    public void comingBackToTheScreenMirrorsPlaybackIntoTheCache() throws Exception {
        open();
        // Leaving and returning to the screen; the work started on return updates the cache
        // service, which is why the background tasks are awaited before reading it.
        controller.pause().stop();
        pump();
        controller.restart().start().resume();
        pump();
        awaitBackgroundTasks();
        AudioCacheService cache = AndroidHost.service("com.callador.kicaumania.AudioCacheService");
        // The cache is keyed by the asset file name.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem("tone_1.ogg").state);
    }

    @Test
    public void aRowActionWhoseTrackIsGoneOnlyShowsItsToast() {
        open();
        // A share item in the row group, built outside any row's menu; the screen still reports it
        // handled, but shows the error toast and starts no activity.
        MenuItem share = new ContextMenuBuilder(screen).add(ROW_SHARE, 7, 0, "Share");
        assertTrue(screen.onContextItemSelected(share));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
