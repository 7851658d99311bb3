/*
 * Drives the Audio206201 screen under Robolectric as a user would: open through an
 * ActivityController, act on views or menus, pump AndroidHost, then check views, toasts, intents,
 * preferences and the AudioService from setUp. Here the saved playlist file is reused while recent
 * and expanded again from the assets once old. writePlaylist lets a test seed that file before
 * opening. setUp must come before any open so that the service exists, and tearDown stops the
 * services and the optional local HTTP server.
 */
package com.callador.kicaumania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** The jobs of screen 206201, run as a user does them on its placeholder playlist. */
@RunWith(RobolectricTestRunner.class)
public class Audio206201Test {
    /**
     * Asset folder the expander reads from and the metadata key is built against.
     */
    private static final String FOLDER = "Audio206201/playlist_682254_672437_206201";
    private static final String PLAYLIST_FILE = "Audio206201_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each open(), so close() and recreate() affect the latest screen.
     */
    private ActivityController<Audio206201> controller;
    private Audio206201 activity;
    private AudioService service;
    /**
     * Null unless a test starts a server; tearDown skips the stop otherwise.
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
            server.stop(0);
        }
        AndroidHost.stop();
    }

    private static void pump() {
        // The large limit gives slow machines time to finish queued work before assertions.
        AndroidHost.pump(10000);
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible before pumping.
        controller = Robolectric.buildActivity(Audio206201.class, intent).setup();
        activity = controller.get();
        pump();
    }

    private void open() {
        open(AndroidHost.launcherIntent(Audio206201.class));
    }

    private void close() {
        // Follows the real teardown order, then pumps the work those callbacks post.
        controller.pause().stop().destroy();
        pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    private AudioItem row(int position) {
        // Returns the adapter's own item, so field edits show as the screen's data until the list
        // is rebuilt.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Long-presses a row and picks the row-menu entry with this title. */
    private void rowMenu(int position, int titleId) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position).performLongClick();
        // The long press should open a platform AlertDialog of MenuItems, taken as the latest
        // dialog.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Compares localized titles, so the lookup tracks the string resources rather than
            // item ids.
            if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(activity.getString(titleId))) {
                entries.performItemClick(null, i, i);
                pump();
                return;
            }
        }
        // Fails the test naming the title when no entry matches.
        throw new AssertionError("no row-menu entry " + activity.getString(titleId));
    }

    private static Dialog waitForTrackInfo() {
        // The row menu is a platform AlertDialog, so only the support AlertDialog class marks the
        // info dialog as shown.
        BooleanSupplier shown = () -> ShadowDialog.getLatestDialog() instanceof AlertDialog;
        // Up to 50 short pumps, stopping as soon as the dialog appears.
        for (int i = 0; i < 50 && !shown.getAsBoolean(); i++) {
            AndroidHost.pump(100);
        }
        assertTrue(shown.getAsBoolean());
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden field reads as null, letting tests check that a tag with no value is not shown.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void writePlaylist(String[] files, String[] titles, String[] types) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = Audio206201.class.getName();
        expander.folder = FOLDER;
        // Titles are passed twice, so each entry's description equals its title.
        new Playlist.PlaylistFile(expander.expand(files, titles, titles, types).build()).write(app, PLAYLIST_FILE);
    }

    @Test
    public void opensTheSavedPlaylistWhileFreshAndExpandsItAgainOnceStale() throws Exception {
        // A file written just now counts as fresh, so the screen shows its single saved row
        // instead of the asset list.
        writePlaylist(new String[] {"tone_3.ogg"}, new String[] {"Saved tone"}, new String[] {"asset"});
        open();
        assertEquals("Saved tone", row(0).title);
        close();

        File saved = app.getFileStreamPath(PLAYLIST_FILE);
        // Backdates the file by two days (2 × 86,400,000 ms), which the next open treats as stale.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        open();
        // The rebuilt list has the three asset rows again, and the file is rewritten, so its time
        // falls within the last day.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone 1", row(0).title);
        assertTrue(saved.lastModified() > System.currentTimeMillis() - 86400000L);
    }

    @Test
    public void theControlsDriveTheServiceAndShowItsTrack() {
        open();
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // While playing, the pause button is the visible one.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Two nexts from the first track reach the third, and prev steps back to the second.
        click(R.id.next);
        click(R.id.next);
        assertEquals("Tone 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 2", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // After stop the play button is visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarMovesPlaybackAndTheTime() {
        open();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The service takes position 400 from the listener, while the shown current time still
        // reads 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        pump();
        assertEquals(400, service.getPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatCyclesByItsButtonAndShuffleFollowsTheMenu() {
        open();
        // The second click announces all songs, and the third turns repeat off.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // Shuffle chosen from the menu is stored under PLAYLIST_MODE as the enum name.
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals("SHUFFLE", app.getSharedPreferences("com.callador.kicaumania.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void tappingARowPlaysIt() {
        open();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(1).performClick();
        pump();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone 2", text(R.id.track_title));
    }

    @Test
    public void sharesTheListsTrackWhenNothingPlaysAndARow() {
        open();
        // With playback stopped, share still names a track: the list's first one.
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Tone 1"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The row-menu share names the long-pressed row, here the third.
        rowMenu(2, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Tone 3"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshShowsItsProgressWhileTheListIsRebuilt() {
        open();
        row(1).title = "Stale";
        // Looked up before clicking so its action view can be checked while the rebuild is still
        // queued.
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Checked before pumping: the action view is expanded while the refresh is pending and
        // collapsed once the rebuild runs.
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Tone 2", row(1).title);
    }

    @Test
    public void trackInfoShowsTagsOfAnAssetAndTheStatusOfAStream() throws Exception {
        // Port 0 picks a free port, and the served page is what the stream entry's info reads.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,8,50,2,64,Night Mix</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        writePlaylist(new String[] {"tone_1.ogg", "http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                new String[] {"Tone 1", "Radio"}, new String[] {"asset", "live"});
        // Keys the asset's metadata by descriptor offset, matching the key built when the app
        // opens tone_1.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/tone_1.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        afd.close();
        open();

        rowMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = waitForTrackInfo();
        // The album tag is shown, and the untagged artist field is hidden and reads null.
        assertEquals("Garden", dialogText(info, R.id.album_text));
        assertNull(dialogText(info, R.id.artist_text));
        close();

        // Robolectric prepares a managed dialog only when it creates it, so the stream's info is
        // asked for on a fresh screen.
        open();
        rowMenu(1, R.string.audio_context_menu_track_info);
        info = waitForTrackInfo();
        assertTrue(dialogText(info, R.id.title_text).endsWith("Night Mix"));
        // The bitrate text is formatted with 64, taken from the served body.
        assertTrue(dialogText(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void setsANotificationSoundAfterTheStorageRationale() {
        // Storage is mounted, and Robolectric is told a rationale should be shown for the storage
        // permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open();
        rowMenu(1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric does not reply to permission requests itself, so the test grants the
        // permission and reports the result to the activity.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        // A non-null NOTIFICATION_SOUND shows the chosen row was written into system settings.
        assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void theAutoPlayTrackPlaysAndTheNotificationLeavesAPausedTrackAlone() {
        // AutoPlayTrack 1 starts the second track.
        open(AndroidHost.launcherIntent(Audio206201.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Tone 2", text(R.id.track_title));
        // Paused before closing, so the next open sees a paused service.
        click(R.id.pause);
        close();

        // A notification launch keeps the paused state and the track index unchanged.
        open(AndroidHost.launcherIntent(Audio206201.class).putExtra("fromNotification", true));
        assertTrue(service.isPaused());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void rotationKeepsTheOpenTrackInfoAndTheNowPlayingText() {
        open();
        // Opens info for the third row while the first track plays, which shows that the dialog
        // and the title are kept separately across recreation.
        rowMenu(2, R.string.audio_context_menu_track_info);
        waitForTrackInfo();
        // The field is refreshed because recreate replaces the activity instance.
        controller.recreate();
        activity = controller.get();
        pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone 3", dialogText(info, R.id.title_text));
        assertEquals("Tone 1", text(R.id.track_title));
    }

    @Test
    public void aSoundForARowThatIsGoneOnlySaysSo() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted and the permission is granted, so the missing row is the only reason
        // the action can fail.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // A context item with no row attached; the handler shows the error toast and still returns
        // true.
        RoboMenuItem alarm = new RoboMenuItem(9);
        alarm.setGroupId(3);
        assertTrue(activity.onContextItemSelected(alarm));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
