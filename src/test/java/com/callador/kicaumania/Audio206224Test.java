/*
 * Exercises the Audio206224 screen under Robolectric with AudioService and AudioCacheService
 * started through AndroidHost. startHost makes every ShadowMediaPlayer source last TRACK_MILLIS
 * and names each asset descriptor by its start offset, so metadata registered in a test matches
 * what the screen opens. Helpers open and close the screen, press views and menus, advance the
 * main looper clock, poll the host, and read rows, shared text and dialog fields. The tests cover
 * saving and loading the playlist, playback with the time label that blinks while paused, seeking,
 * modes, row actions, track info for an asset and a live stream, the permission flow for sounds,
 * autoplay rules, recreation and cache sync.
 */
package com.callador.kicaumania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Audio206224's jobs, run as a user does them on the screen the launcher opens, with the real
 * services behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio206224Test {
    /**
     * The asset folder of the playlist; assetOffset opens files inside it.
     */
    private static final String FOLDER = "Audio206224/playlist_682254_672437_206224";
    /**
     * The playlist file in the app's private files; tests write it before open to choose which
     * playlist loads.
     */
    private static final String PLAYLIST_FILE = "Audio206224_playlist.json";
    /** How long the MediaPlayer stand-in says each placeholder tone lasts. */
    private static final int TRACK_MILLIS = 90000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio206224> controller;
    private Audio206224 screen;
    /**
     * Stays null unless saveStreamPlaylist ran; tearDown stops it only then.
     */
    private HttpServer server;

    @Before
    public void startHost() {
        AndroidHost.start("com.callador.kicaumania.AudioService", "com.callador.kicaumania.AudioCacheService");
        // With 90000 ms per source, the total shows as "1:30" and the seek bar's maximum is 90000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // An asset's data source is named by its place in the package, whichever descriptor opened it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /** The screen is left, so its receivers and bindings do not outlive the test. */
    @After
    public void tearDown() {
        if (controller != null) {
            // close also clears controller, so a screen the test already left is not destroyed
            // twice.
            close();
        }
        if (server != null) {
            server.stop(0);
        }
        AndroidHost.stop();
    }

    private Audio206224 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio206224.class, intent).setup();
        screen = controller.get();
        AndroidHost.pump();
        return screen;
    }

    private Audio206224 open() {
        return open(AndroidHost.launcherIntent(Audio206224.class));
    }

    /** Leaves the screen, as the back button does. */
    private void close() {
        // Leaving does not stop the host, so the service and its playback outlive the screen.
        controller.pause().stop().destroy();
        // Cleared so that tearDown skips a screen that is already gone.
        controller = null;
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

    private void passTime(long millis) {
        // idleFor moves the main looper clock forward and runs whatever falls due, which drives
        // the time label and its blinking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void pumpUntil(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            // Up to 50 rounds of AndroidHost.pump(200) before the final check.
            AndroidHost.pump(200);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Titles are read through the adapter, not the views, so rows off screen are included.
            titles.add(((PlaylistAdapter) list.getAdapter()).getItem(i).title);
        }
        return titles;
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewByPosition returns null for a row that is not laid out.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses a row and picks an entry of its menu. */
    private void rowMenu(int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no row menu entry " + screen.getString(titleRes));
    }

    private String sharedText() {
        // Each call consumes one started intent, so two shares are read in the order they were
        // made.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a field that is not visible, so a test can check that a field is
        // absent.
        return (view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
    }

    private static long assetOffset(Context context, String file) throws IOException {
        // The asset's start offset is the same number the descriptor transform puts into its name.
        return context.getAssets().openFd(FOLDER + "/" + file).getStartOffset();
    }

    /** A saved playlist with a tone and a live stream whose status page this test serves. */
    private void saveStreamPlaylist(String statusPage) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = Audio206224.class.getName();
        expander.folder = FOLDER;
        // Parallel arrays: file or URL, title, description and type for each of the two items.
        Playlist playlist = expander.expand(new String[]{"tone_1.ogg", stream}, new String[]{"Tone 1", "Bird radio"},
                new String[]{"A tone", "Birds, live"}, new String[]{"asset", "live"}).build();
        new Playlist.PlaylistFile(playlist).write(app, PLAYLIST_FILE);
    }

    @Test
    public void opensWithItsPlaylistExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        open();

        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Tone 3"), rows());
        // The manager's status reads SAVED once the expanded list has been written.
        assertEquals(PlaylistStatus.SAVED, Audio206224_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(PLAYLIST_FILE).exists());

        // The next start reads the saved file rather than expanding the arrays again.
        close();
        // The saved file is edited to retitle item 1; a second expansion would bring back "Tone
        // 2".
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, PLAYLIST_FILE);
        Playlist saved = file.read(app);
        saved.getItem(1).title = "Tone 2, saved";
        new Playlist.PlaylistFile(saved).write(app, PLAYLIST_FILE);
        // startHost runs again before the second open.
        startHost();
        open();

        assertEquals(Arrays.asList("Tone 1", "Tone 2, saved", "Tone 3"), rows());
    }

    @Test
    public void playsPausesStopsAndStepsShowingTitleAndTimesAndBlinksOnlyWhilePaused() {
        open();
        View timeLabel = screen.findViewById(R.id.time_current);

        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        // Four steps of 500 ms make 2000 ms, shown as "0:02", and the label never hides while
        // playing.
        for (int i = 0; i < 4; i++) {
            passTime(500);
            assertEquals(View.VISIBLE, timeLabel.getVisibility());
        }
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // While paused the label toggles on each 500 ms step: hidden, shown, hidden.
        passTime(500);
        assertEquals(View.INVISIBLE, timeLabel.getVisibility());
        passTime(500);
        assertEquals(View.VISIBLE, timeLabel.getVisibility());
        passTime(500);
        assertEquals(View.INVISIBLE, timeLabel.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        for (int i = 0; i < 3; i++) {
            passTime(500);
            assertEquals(View.VISIBLE, timeLabel.getVisibility());
        }

        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        // Next goes to item 2 and prev returns to item 1, so the index ends at 1.
        click(R.id.next);
        click(R.id.prev);
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals(1, service().getPlaylist().getCurrentIndex());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("", text(R.id.track_title));
        // Stopping also resets the elapsed time to "0:00".
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seeksWithTheSeekBar() {
        open();
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(TRACK_MILLIS, bar.getMax());

        // 45000 is half of the 90000 ms track and shows as "0:45".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45000, true);
        AndroidHost.pump();

        assertEquals(45000, service().getPosition());
        assertEquals("0:45", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKeptInPreferences() {
        open();

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        // The toasts and modes arrays are parallel; the third tap brings repeat back to OFF.
        String[] toasts = {screen.getString(R.string.repeating_current_song),
                screen.getString(R.string.repeating_all_songs), screen.getString(R.string.repeat_is_off)};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
        }

        // The menu entries set the modes directly, and both are written to the preferences under
        // their enum names.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        SharedPreferences prefs = app.getSharedPreferences("com.callador.kicaumania.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        open();
        // Row index 2 is "Tone 3", so that item becomes current and plays.
        row(2).performClick();
        AndroidHost.pump();

        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertEquals("Tone 3", text(R.id.track_title));
    }

    @Test
    public void sharesWhatIsPlayingAndATrack() {
        open();
        menu(R.id.share);
        assertEquals("Listening to Tone 1", sharedText());

        rowMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 2", sharedText());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = Audio206224.class.getName();
        expander.folder = FOLDER;
        // A one-item playlist with an empty description is saved first, so a refresh has something
        // to replace.
        Playlist old = expander.expand(new String[]{"tone_1.ogg"}, new String[]{"Old tone"}, new String[]{""},
                new String[]{"asset"}).build();
        new Playlist.PlaylistFile(old).write(app, PLAYLIST_FILE);
        open();
        assertEquals(Arrays.asList("Old tone"), rows());

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Clicking through the shadow goes through the options-menu path, and the spinner expands
        // before any pump.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        AndroidHost.pump();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Tone 3"), rows());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, PLAYLIST_FILE);
        // The refresh also rewrites the saved file with all three items.
        assertEquals(3, file.read(app).size());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsStatusPage() throws Exception {
        saveStreamPlaylist("<html><body>12,1,40,500,9,128,Dawn chorus</body></html>");
        open();
        assertEquals(Arrays.asList("Tone 1", "Bird radio"), rows());
        // Builds the same source name the transform gives tone_1.ogg, so the screen's lookup finds
        // the tags registered here.
        DataSource tone = DataSource.toDataSource("asset@" + assetOffset(app, "tone_1.ogg"));
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wren");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");

        Dialog info = showTrackInfo(0);
        // The tag title "Dawn" is shown in place of the item title "Tone 1".
        assertEquals("Dawn", dialogText(info, R.id.title_text));
        assertEquals("Wren", dialogText(info, R.id.artist_text));
        assertEquals("Garden", dialogText(info, R.id.album_text));
        // null means the status field is hidden for an asset.
        assertEquals(null, dialogText(info, R.id.shoutcast_text));
        assertEquals("A tone", dialogText(info, R.id.description_text));
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();

        info = showTrackInfo(1);
        // A stream's title is the item title, a blank line, then the title from the last field of
        // the page.
        assertEquals("Bird radio\n\nDawn chorus", dialogText(info, R.id.title_text));
        assertEquals(null, dialogText(info, R.id.artist_text));
        // Built from the page fields: 12 listeners with 9 unique, a peak of 40, a maximum of 500
        // and a bitrate of 128.
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 500"
                + "\nBitrate: 128 kbit/s", dialogText(info, R.id.shoutcast_text));
        assertEquals("Birds, live", dialogText(info, R.id.description_text));
    }

    /** Picks "Track info" on a row: the progress dialog shows until the info dialog replaces it. */
    private Dialog showTrackInfo(int position) {
        // rowMenu does not pump, so the progress dialog must already be showing when it returns.
        rowMenu(position, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        // Polls until a different dialog is the latest one and is showing; the progress dialog
        // must be gone by then.
        pumpUntil(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void setsTracksAsSoundsThroughThePermissionFlows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Refused at first, so the screen must ask for the write-settings grant before anything
        // else.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();

        rowMenu(1, R.string.audio_context_menu_notification_sound);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AndroidHost.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings intent names this package through its data URI.
        assertEquals(Uri.parse("package:com.callador.kicaumania"), settings.getData());

        // The user allows changing system settings, then storage.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // This screen asks for storage with request code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AndroidHost.pump();
        // The notification sound is set only after both grants, and its title comes from the
        // stored media row.
        assertEquals("Tone 2", soundTitle(RingtoneManager.TYPE_NOTIFICATION));

        // With both permissions granted, the service is started at once.
        rowMenu(0, R.string.audio_context_menu_ringtone);
        rowMenu(2, R.string.audio_context_menu_alarm_sound);
        AndroidHost.pump();
        assertEquals("Tone 1", soundTitle(RingtoneManager.TYPE_RINGTONE));
        assertEquals("Tone 3", soundTitle(RingtoneManager.TYPE_ALARM));
    }

    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private String soundTitle(int type) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        // The cursor is closed by the try block, and moveToFirst must find the row for the sound.
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
        }
    }

    @Test
    public void autoplayStartsTheAskedTrackOrTrackZeroButNotFromTheNotification() {
        // AutoPlayTrack 2 starts the third item at once.
        open(AndroidHost.launcherIntent(Audio206224.class).putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Tone 3", service().getTitle());

        menu(R.id.stop);
        // A recreation, as on rotation, does not play the asked track again.
        controller.recreate();
        screen = controller.get();
        AndroidHost.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        close();
        // Even with the service stopped, an open from the notification starts nothing.
        open(AndroidHost.launcherIntent(Audio206224.class).putExtra("fromNotification", true));
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());

        close();
        // A plain launch with nothing playing starts item 0.
        open();
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Tone 1", service().getTitle());

        // A launch while this playlist plays leaves it alone.
        passTime(3000);
        close();
        open();
        assertEquals("Tone 1", service().getTitle());
        assertTrue(service().getPosition() >= 3000);
    }

    @Test
    public void recreationKeepsTheOpenTrackInfoDialogAndTheStatusText() {
        open();
        // Row 1 plays "Tone 2" while the dialog shows row 2, so the two titles can be told apart
        // after recreation.
        row(1).performClick();
        AndroidHost.pump();
        showTrackInfo(2);

        controller.recreate();
        screen = controller.get();
        AndroidHost.pump();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone 3", dialogText(info, R.id.title_text));
        assertEquals("Tone 2", text(R.id.track_title));
    }

    @Test
    public void returningToTheScreenMarksThePlayingTrackInTheCache() {
        open();
        // The screen is left and entered again without being destroyed, so it binds to the cache
        // service again.
        controller.pause().stop();
        controller.restart().start().resume();
        AndroidHost.pump();

        AudioCacheService cache = AndroidHost.service("com.callador.kicaumania.AudioCacheService");
        // The cache-sync task runs in the background once the cache service is bound again.
        pumpUntil(() -> cache.getCacheItem("tone_1.ogg").state == CacheItem.CacheState.PLAYING);
    }

    @Test
    public void aRowMenuActionWithNoItemSaysSo() {
        open();
        // Built by hand, so it belongs to no created row menu and no row lies behind it.
        RoboMenuItem share = new RoboMenuItem(7);
        share.setGroupId(4);
        screen.onContextItemSelected(share);

        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // Besides the error toast, no share intent is started.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
