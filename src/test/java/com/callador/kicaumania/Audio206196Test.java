/*
 * Drives the Audio206196 screen under Robolectric the way a user would. Each test opens the
 * activity through an ActivityController and then acts on views, options-menu items or a row's
 * long-press menu. It then lets AndroidHost run the queued work with pump() before checking views,
 * toasts, started intents, preferences or the AudioService. setUp must run first, because it
 * starts AudioService and AudioCacheService and keeps the service instance the assertions read;
 * tearDown stops them and any local HTTP server a test started. The screen's list comes from the
 * assets under FOLDER and is saved to PLAYLIST_FILE, so a test that writes that file before
 * opening decides what the screen loads.
 */
package com.callador.kicaumania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** The jobs of screen 206196, run as a user does them on its placeholder playlist. */
@RunWith(RobolectricTestRunner.class)
public class Audio206196Test {
    /**
     * Asset folder that Playlist.PlaylistExpander reads the tone files from; tag() also opens
     * assets relative to it.
     */
    private static final String FOLDER = "Audio206196/playlist_682254_672437_206196";
    /**
     * File name in the app's private file area, located with getFileStreamPath and read or written
     * through Playlist.PlaylistFile.
     */
    private static final String PLAYLIST_FILE = "Audio206196_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by every open(), so close() and recreate() always act on the screen opened last.
     */
    private ActivityController<Audio206196> controller;
    private Audio206196 activity;
    /**
     * Set once in setUp from AndroidHost; tests compare its state with what the screen shows.
     */
    private AudioService service;
    /**
     * Stays null unless a test starts a local server, which is why tearDown checks it before
     * stopping.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        AndroidHost.start("com.callador.kicaumania.AudioService", "com.callador.kicaumania.AudioCacheService");
        service = AndroidHost.service("com.callador.kicaumania.AudioService");
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of zero closes the server without waiting for open exchanges, so the port is
            // freed before the next test.
            server.stop(0);
        }
        AndroidHost.stop();
    }

    /** Lets the app run until it is quiet; a slow machine gets the time it needs. */
    private static void pump() {
        AndroidHost.pump(10000);
    }

    private void open(Intent intent) {
        // setup() runs the activity through create, start, resume and visible in that order, so
        // the screen is fully shown before pumping.
        controller = Robolectric.buildActivity(Audio206196.class, intent).setup();
        activity = controller.get();
        // Runs work queued during startup, such as service binding and autoplay, so the first
        // assertions see its effects.
        pump();
    }

    private void open() {
        // The launcher intent carries no extras, which the autoplay test relies on as a fresh
        // launch.
        open(AndroidHost.launcherIntent(Audio206196.class));
    }

    private void close() {
        // Goes through pause and stop before destroy, matching a real close; the pump then runs
        // work those callbacks posted.
        controller.pause().stop().destroy();
        pump();
    }

    private String text(int id) {
        // Throws if the id is missing from the layout or is not a TextView, which fails the test
        // at the lookup.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        // Routes the click through the activity's options-menu handling, then pumps so the service
        // reacts before any check.
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /** Long-presses a row and picks the row-menu entry with this title. */
    private void rowMenu(int position, int titleId) {
        // findViewByPosition returns null for a row that is not laid out, so the position must be
        // a row currently on screen.
        list().getLayoutManager().findViewByPosition(position).performLongClick();
        // The long press is expected to open a platform AlertDialog whose list holds MenuItems;
        // the latest dialog is taken to be that menu.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Matches by the localized title instead of by item id, so the lookup follows the
            // string resources.
            if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(activity.getString(titleId))) {
                // Passing the position as both position and id drives the list's item listener as
                // a tap would.
                entries.performItemClick(null, i, i);
                pump();
                return;
            }
        }
        // Reached only when no entry title matches, failing the test with the title that was
        // missing.
        throw new AssertionError("no row-menu entry " + activity.getString(titleId));
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls up to 50 times, pumping with a limit of 100 between checks, and stops early once
        // the condition holds.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            AndroidHost.pump(100);
        }
        // Checked once more after the loop so a condition that never became true fails here.
        assertTrue(condition.getAsBoolean());
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The user's choice on the system's "modify system settings" screen. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED records a refusal and MODE_ALLOWED a grant of the write-settings app-op for
        // this process's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Tells the metadata stand-in a tag of a placeholder asset, which it tells apart by offset. */
    private void tag(String asset, int key, String value) throws Exception {
        // The same transform has to be in effect when the app opens the asset, or its lookup key
        // would differ from the one registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + asset);
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), key, value);
        afd.close();
    }

    private String sharedText() {
        // Takes the next started activity off Robolectric's queue, so each call consumes one
        // intent and two shares need two calls in order.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsExpandedPlaylistAndLaterLoadsTheSavedOne() throws Exception {
        open();
        // The built-in list expands to three rows, and the first open already saves it to
        // PLAYLIST_FILE.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Tone 3", ((PlaylistAdapter) list().getAdapter()).getItem(2).title);
        assertTrue(app.getFileStreamPath(PLAYLIST_FILE).exists());
        close();

        // Reads back the saved file, edits one title and rewrites it, so the second open shows the
        // edit only if it loads the file instead of expanding again.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, PLAYLIST_FILE);
        Playlist saved = file.read(app);
        saved.getItem(0).title = "Saved tone";
        new Playlist.PlaylistFile(saved).write(app, PLAYLIST_FILE);
        open();
        assertEquals("Saved tone", ((PlaylistAdapter) list().getAdapter()).getItem(0).title);
    }

    @Test
    public void playPauseStopPreviousAndNextFollowTheService() {
        open();
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));
        // After pause the service is paused and the play button becomes visible again.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Stop is an options-menu entry; afterwards the title clears and the current time resets
        // to 0:00.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theSeekBarSeeksThePlayingTrack() {
        open();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; the service then
        // reports the same 600, so progress maps one to one onto position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        pump();
        assertEquals(600, service.getPosition());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKept() {
        open();
        // Each indicator click changes a mode and announces it in a toast; one repeat click here
        // gives ONE_TRACK.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Menu entries override what the buttons set, leaving ALL_TRACKS and SEQUENTIAL.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        // The repeat mode is persisted as its enum name under REPEAT_MODE, in preferences named
        // after AudioActivity rather than after this screen.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.callador.kicaumania.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        open();
        // Position 2 is the third row, so the service's current index becomes 2.
        list().getLayoutManager().findViewByPosition(2).performClick();
        pump();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone 3", text(R.id.track_title));
    }

    @Test
    public void sharesWhatIsPlayingAndARow() {
        open();
        menu(R.id.share);
        // The toolbar share names the playing track, while the row-menu share names the
        // long-pressed row, here row 1.
        assertEquals(activity.getString(R.string.listening_to, "Tone 1"), sharedText());
        rowMenu(1, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, "Tone 2"), sharedText());
    }

    @Test
    public void refreshRebuildsThePlaylistFromItsSource() {
        open();
        ((PlaylistAdapter) list().getAdapter()).getItem(0).title = "Stale";
        menu(R.id.refresh);
        assertEquals("Tone 1", ((PlaylistAdapter) list().getAdapter()).getItem(0).title);
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // Tags are registered before opening so they are in place whenever the app reads them.
        tag("tone_2.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wren");
        tag("tone_2.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();
        rowMenu(1, R.string.audio_context_menu_track_info);
        // The info dialog appears only after its loading finishes, so it is polled for; the row
        // menu is a platform AlertDialog, so only the support class marks the info dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone 2", dialogText(info, R.id.title_text));
        assertEquals("Wren", dialogText(info, R.id.artist_text));
        assertEquals("2024", dialogText(info, R.id.year_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // Port 0 lets the system choose a free port, which is read back with getAddress to build
        // the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves a status page at /7.html on the stream's host; the screen's info for the live
        // entry is built from this page.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Morning Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = Audio206196.class.getName();
        expander.folder = FOLDER;
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // Saves a two-entry list, one asset and one live stream, before opening, so the screen
        // loads it instead of its own list.
        new Playlist.PlaylistFile(expander.expand(new String[] {"tone_1.ogg", stream},
                new String[] {"Tone 1", "Radio"}, new String[] {"A tone", "A live radio"},
                new String[] {"asset", "live"}).build()).write(app, PLAYLIST_FILE);
        open();
        rowMenu(1, R.string.audio_context_menu_track_info);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        // The title field joins the entry title and the page's song name with two platform line
        // separators.
        String separator = System.getProperty("line.separator");
        assertEquals("Radio" + separator + separator + "Morning Song", dialogText(info, R.id.title_text));
        // The listener text is formatted with 12 and 9, both values from the served body.
        assertTrue(dialogText(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
    }

    @Test
    public void ringtoneThroughWriteSettingsAndStoragePermission() {
        // Storage reports as mounted, so the ringtone step goes on to the permission checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starting without write-settings access makes the confirm button send the user to the
        // system settings screen first.
        allowWriteSettings(false);
        open();
        rowMenu(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        allowWriteSettings(true);
        // The result is delivered after access is granted, so the activity's check on return
        // succeeds and it moves on to the storage permission.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests by itself, so the test grants the
        // permission and then reports the result to the activity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        // A non-null RINGTONE value shows the chosen row was written into system settings.
        assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void autoplayStartsAFreshLaunchOrTheAskedTrackButNotFromTheNotification() {
        open();
        // A plain launch starts playing from the first track.
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // Stopped before closing, so the next open begins from a stopped service.
        menu(R.id.stop);
        close();

        // With fromNotification set, the screen leaves the stopped service alone.
        open(AndroidHost.launcherIntent(Audio206196.class).putExtra("fromNotification", true));
        assertTrue(service.isStopped());
        close();

        // AutoPlayTrack gives the index to play, here the third row.
        open(AndroidHost.launcherIntent(Audio206196.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Tone 3", text(R.id.track_title));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheStatusText() throws Exception {
        tag("tone_1.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        open();
        rowMenu(0, R.string.audio_context_menu_track_info);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // recreate destroys and rebuilds the activity, so the field must be pointed at the new
        // instance.
        controller.recreate();
        activity = controller.get();
        pump();
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog is still showing with its track after recreation, so the screen restores it
        // along with the playing title.
        assertTrue(info.isShowing());
        assertEquals("Tone 1", dialogText(info, R.id.title_text));
        assertEquals("Tone 1", text(R.id.track_title));
    }

    @Test
    public void aRowMenuActionWithoutItsRowOnlySaysSo() {
        open();
        // A context item that carries no row makes the handler show an error toast and still
        // return true as handled.
        RoboMenuItem share = new RoboMenuItem(7);
        share.setGroupId(4);
        assertTrue(activity.onContextItemSelected(share));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
