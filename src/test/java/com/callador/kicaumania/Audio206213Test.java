/*
 * Drives the Audio206213 screen under Robolectric as a user would, checking playback, preferences,
 * the saved playlist file, row actions, track info, system sounds and recreation. Row titles are
 * read straight from the adapter. A row's menu is a dialog list whose entry is picked by its
 * visible text. Background fetches are awaited by polling for the dialog they end in. A local HTTP
 * server serves the status page of a live stream and counts its requests, so a test can tell
 * whether the screen asks again. Tests write the saved playlist file themselves before opening the
 * screen when they need a list other than the screen's own.
 */
package com.callador.kicaumania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of screen Audio206213, run on its placeholder playlist as a user does them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio206213Test {
    /**
     * Asset folder of the screen's tones; savePlaylist and tags both use it.
     */
    private static final String FOLDER = "Audio206213/playlist_682254_672437_206213";
    /**
     * Name of the saved playlist file the screen writes and reads in the app's private files.
     */
    private static final String PLAYLIST_FILE = "Audio206213_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio206213> controller;
    private Audio206213 screen;
    /**
     * Created by statusServer and stopped in tearDown when non-null.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Both services run before any screen opens; service() finds them by these names.
        AndroidHost.start("com.callador.kicaumania.AudioService", "com.callador.kicaumania.AudioCacheService");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Clears the descriptor transform and the tags so they do not leak into later tests.
        DataSource.reset();
        AndroidHost.stop();
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio206213.class, intent).setup();
        screen = controller.get();
        // Lets the service connection and autoplay settle before the test asserts.
        AndroidHost.pump();
    }

    private void open() {
        open(AndroidHost.launcherIntent(Audio206213.class));
    }

    private void close() {
        // Full pause, stop, destroy, so the next open starts a fresh activity.
        controller.pause().stop().destroy();
        AndroidHost.pump();
    }

    private AudioService service() {
        return AndroidHost.service("com.callador.kicaumania.AudioService");
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AndroidHost.pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        AndroidHost.pump();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String rowTitle(int position) {
        // Reads the adapter's item, so it does not depend on which rows are laid out.
        return ((PlaylistAdapter) list().getAdapter()).getItem(position).title;
    }

    /** Long-presses a row and picks the entry with this title from its context menu. */
    private void rowMenu(int position, int title) {
        // The long click must be consumed; on this screen it opens a dialog listing MenuItems, and
        // the entry whose title equals the string resource is clicked.
        assertTrue(list().findViewHolderForAdapterPosition(position).itemView.performLongClick());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (screen.getString(title).equals(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
                return;
            }
        }
        // Fails when no entry carries that title.
        throw new AssertionError("no row menu entry " + screen.getString(title));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private boolean dialogShows(int id) {
        // Dialog views exist whether or not they apply; visibility tells whether one is shown.
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Presses OK in the screen's confirmation dialog. */
    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The pump lets the button's follow-up, such as a started activity or a permission
        // request, be recorded before the caller looks.
        AndroidHost.pump();
    }

    private String shared() {
        // Consumes the next started intent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Writes the screen's saved playlist file, as an earlier run left it. */
    private void savePlaylist(AudioItem... items) throws IOException {
        // The id and folder are set to the screen's class name and asset folder.
        Playlist saved = new Playlist(Arrays.asList(items));
        saved.id = Audio206213.class.getName();
        saved.folder = FOLDER;
        new Playlist.PlaylistFile(saved).write(app, PLAYLIST_FILE);
    }

    private static AudioItem asset(String file, String title) {
        // Asset items get an empty description.
        return new AudioItem(file, title, "", AudioItem.MediaType.ASSET);
    }

    /** Serves a live stream's status page on this machine; returns the stream's URL. */
    private String statusServer(String page, AtomicInteger requests) throws IOException {
        // Port 0 picks a free port, read back below for the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counts every fetch of the status page.
            requests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only /7.html is served; the stream URL points at /stream on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Waits for the dialog a background fetch ends in. */
    private Dialog awaitDialog(int viewId) {
        // Up to 50 pumps; the progress dialog has no such view, so it is passed over until the
        // result dialog shows.
        for (int i = 0; i < 50; i++) {
            AndroidHost.pump();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog");
    }

    /** The user's answer in the system's "modify system settings" screen. */
    private void allowWriteSettings(boolean allowed) {
        // Sets the app-op before the screen checks it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void tags(String file, String title, String artist, String album, String year) throws IOException {
        // The stand-in knows a file by its descriptor; an asset's offset in the app names it instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset;
        try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + file)) {
            // Only the start offset is kept, and the descriptor closes at the end of the block.
            offset = afd.getStartOffset();
        }
        // The key "asset@" plus the offset must equal what the transform yields when the screen
        // opens the same asset.
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void openingShowsThePlaylistExpandedThenLoadsItsSavedFile() throws Exception {
        open();
        // The first open shows the three tones from the screen's resources.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Tone 3"), Arrays.asList(rowTitle(0), rowTitle(1), rowTitle(2)));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, PLAYLIST_FILE);
        // After opening, the saved file already holds the expanded list, with Tone 3 third.
        assertEquals("Tone 3", file.read(app).getItem(2).title);

        close();
        // A two-item saved list replaces the first; reopening shows 2 rows, with row 1 titled from
        // the file.
        savePlaylist(asset("tone_1.ogg", "Tone 1"), asset("tone_3.ogg", "Saved tone"));
        open();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Saved tone", rowTitle(1));
    }

    @Test
    public void playPauseStopPreviousAndNextShowTheTrackAndItsTimes() {
        open();
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, pause is GONE and play is VISIBLE.
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("Tone 2", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        // Stopping empties the title.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        open();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // The max equals the host's track duration, so progress maps straight to position: 600
        // reads back as 600.
        assertEquals(AndroidHost.TRACK_DURATION, bar.getMax());

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        AndroidHost.pump();
        assertEquals(600, service().getPosition());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKept() {
        open();
        SharedPreferences prefs = app.getSharedPreferences("com.callador.kicaumania.AudioActivity", Context.MODE_PRIVATE);

        // Shuffle toggles between SHUFFLE and SEQUENTIAL, with a toast each time.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());

        // Repeat cycles ONE_TRACK, then ALL_TRACKS, then OFF, and the stored value follows.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // The menu entries set the modes directly rather than cycling them.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        open();
        // Adapter position 2 is the third row, Tone 3.
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        AndroidHost.pump();
        assertEquals("Tone 3", service().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Tone 3", text(R.id.track_title));
    }

    @Test
    public void sharingSendsWhatPlaysOrTheChosenTrack() {
        open();
        menu(R.id.share);
        assertEquals("Listening to Tone 1", shared());

        // The row share uses row 1, Tone 2, not the playing Tone 1.
        rowMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 2", shared());
    }

    @Test
    public void refreshRebuildsTheSavedPlaylistFromTheScreensTracks() throws Exception {
        // The saved list is two items with row 1 named "Old tone"; refresh rebuilds the three
        // tones and the status ends as SAVED.
        savePlaylist(asset("tone_1.ogg", "Tone 1"), asset("tone_2.ogg", "Old tone"));
        open();
        assertEquals("Old tone", rowTitle(1));

        menu(R.id.refresh);
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Tone 2", rowTitle(1));
        assertEquals(PlaylistStatus.SAVED, Audio206213_PlaylistManager.getStatus(screen));
    }

    @Test
    public void trackInfoShowsTheAssetsTagsOrTheStreamsStatus() throws Exception {
        // Tags for tone_2.ogg; the info title "Dawn" comes from them, not from the row title "Tone
        // 2".
        tags("tone_2.ogg", "Dawn", "Wren", "Garden", "2024");
        open();
        rowMenu(1, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        awaitDialog(R.id.title_text);
        assertEquals("Dawn", dialogText(R.id.title_text));
        assertEquals("Wren", dialogText(R.id.artist_text));
        assertEquals("Garden", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("Two more placeholder tones.", dialogText(R.id.description_text));
        // The status text is hidden for an asset.
        assertFalse(dialogShows(R.id.shoutcast_text));
        close();

        String stream = statusServer("<html><body>12,1,30,100,9,128,Evening Song</body></html>", new AtomicInteger());
        // Row 1 becomes the live stream.
        savePlaylist(asset("tone_1.ogg", "Tone 1"), new AudioItem(stream, "Radio", "", AudioItem.MediaType.LIVE));
        open();
        rowMenu(1, R.string.audio_context_menu_track_info);
        awaitDialog(R.id.title_text);
        String separator = System.getProperty("line.separator");
        // The playlist title, a blank line, then the song title from the page.
        assertEquals("Radio" + separator + separator + "Evening Song", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.contains("The stream is online"));
        assertTrue(status, status.contains("Listeners: 12 (9 unique)"));
        assertTrue(status, status.contains("Bitrate: 128 kbit/s"));
        // The artist view is hidden for a live stream.
        assertFalse(dialogShows(R.id.artist_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // A page without the comma-separated values has no status to show.
        String stream = statusServer("<html>No status here</html>", requests);
        savePlaylist(asset("tone_1.ogg", "Tone 1"), new AudioItem(stream, "Radio", "", AudioItem.MediaType.LIVE));
        open();
        rowMenu(1, R.string.audio_context_menu_track_info);
        awaitDialog(R.id.title_text).dismiss();
        // Exactly one fetch so far, and the title has no song line.
        assertEquals(1, requests.get());
        assertEquals("Radio", dialogText(R.id.title_text));

        rowMenu(1, R.string.audio_context_menu_track_info);
        awaitDialog(R.id.title_text);
        assertEquals("Radio", dialogText(R.id.title_text));
        // Still one request: the second info request does not fetch the page again.
        assertEquals(1, requests.get());
    }

    @Test
    public void rowSoundsGoThroughThePermissionFlowsToSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings denied and the storage rationale flag on, so the screen explains itself
        // before each request.
        allowWriteSettings(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open();
        rowMenu(0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        confirm();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The settings intent names this package in its data URI.
        assertEquals("package:com.callador.kicaumania", settings.getDataString());

        allowWriteSettings(true);
        // Access is allowed before the result arrives, so the storage explanation follows.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(screen.getString(R.string.file_save_permission_request), dialogText(android.R.id.message));
        confirm();
        // The storage request uses request code 1, which the reply below repeats.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AndroidHost.pump();
        // The grant lets the pending row 0 ringtone be set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With the permissions held, the alarm entry sets its sound at once; no notification sound
        // is ever set here, so it stays null.
        rowMenu(2, R.string.audio_context_menu_alarm_sound);
        AndroidHost.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void autoplayStartsTheAskedTrackButNeverInterruptsPlayback() {
        // AutoPlayTrack 2 starts index 2, Tone 3.
        open(AndroidHost.launcherIntent(Audio206213.class).putExtra("AutoPlayTrack", 2));
        assertEquals("Tone 3", service().getCurrentItem().title);
        click(R.id.pause);
        close();

        // Neither a notification open nor a plain open restarts the paused track.
        open(AndroidHost.launcherIntent(Audio206213.class).putExtra("fromNotification", true));
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        close();
        open();
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals("Tone 3", service().getCurrentItem().title);

        menu(R.id.stop);
        close();
        // Only after a stop does a plain open autoplay again, from Tone 1.
        open();
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Tone 1", service().getCurrentItem().title);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheStatusText() throws Exception {
        tags("tone_1.ogg", "Dawn", "Wren", "Garden", "2024");
        open();
        rowMenu(0, R.string.audio_context_menu_track_info);
        awaitDialog(R.id.title_text);

        // No showDialog call follows: the info dialog must come back with the recreated screen on
        // its own.
        controller.recreate();
        screen = controller.get();
        AndroidHost.pump();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Dawn", dialogText(R.id.title_text));
        assertEquals("Wren", dialogText(R.id.artist_text));
        assertEquals("Tone 1", text(R.id.track_title));
    }

    @Test
    public void aRowActionThatCannotBeDoneTellsWhy() {
        open();
        // A menu item with group 4 that comes from no row, so the screen finds no selected track.
        RoboMenuItem share = new RoboMenuItem(7);
        share.setGroupId(4);
        assertTrue(screen.onContextItemSelected(share));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), toast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Storage permission is granted, but external storage is never marked mounted here, so the
        // notification entry ends in the no-storage toast.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), toast());
    }
}
