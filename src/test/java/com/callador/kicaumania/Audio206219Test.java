/*
 * Drives the Audio206219 screen under Robolectric the way a user would, with AudioService and
 * AudioCacheService started through AndroidHost before each test. setUp also registers a local
 * receiver that records the action suffix of each PlaylistManager broadcast in managerBroadcasts,
 * in order of arrival. Each test opens the screen with open(), acts through click, menu, rowMenu
 * or a dialog button, and pumps AndroidHost after every action. It then checks views, the service,
 * the shared preferences or the recorded broadcasts. tearDown destroys the open activity before it
 * unregisters the receiver, stops the HTTP server if one ran, and stops the host.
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
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The jobs of Audio206219, run as a user does them on the placeholder playlist: the screen is
 * opened with the launcher intent and the host delivers the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio206219Test {
    /**
     * Set as the expander id when a test writes its own playlist file, so the file belongs to this
     * screen.
     */
    private static final String SCREEN = "com.callador.kicaumania.Audio206219";
    /**
     * The asset folder of the playlist; the service's loaded playlist must report it, and the
     * track-info test opens tone_2.ogg inside it.
     */
    private static final String FOLDER = "Audio206219/playlist_682254_672437_206219";
    /**
     * Shared prefix of the manager's broadcast actions; the receiver strips it, so the list holds
     * names such as "PLAYLIST_LOADED".
     */
    private static final String PM = "com.callador.kicaumania.Audio206219.PlaylistManager.broadcast.";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tests clear this list before a step, so an equality check sees only the broadcasts that step
     * caused.
     */
    private final List<String> managerBroadcasts = new ArrayList<>();
    private ActivityController<Audio206219> controller;
    private Audio206219 screen;
    /**
     * Fetched once in setUp, so every assertion reads the instance AndroidHost started for this
     * test.
     */
    private AudioService service;
    /**
     * Stays null unless saveLivePlaylist ran; tearDown stops it only then.
     */
    private HttpServer server;
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The substring assumes the action starts with PM, and the filter admits only the two
            // PM actions.
            managerBroadcasts.add(intent.getAction().substring(PM.length()));
        }
    };

    @Before
    public void setUp() {
        // Both services are started before any screen opens, so the screen's start finds them.
        AndroidHost.start("com.callador.kicaumania.AudioService", "com.callador.kicaumania.AudioCacheService");
        service = AndroidHost.service("com.callador.kicaumania.AudioService");
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_LOADED");
        filter.addAction(PM + "PLAYLIST_EXPANDED");
        // An intent that carries a category the filter lacks does not match, so DEFAULT is listed
        // to let such broadcasts in.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(managerReceiver, filter);
    }

    /** Closes the screen, so its receivers leave the process-wide broadcast manager. */
    @After
    public void tearDown() {
        // A test may end without opening the screen, in which case there is nothing to destroy.
        if (controller != null) {
            // The calls follow the lifecycle order; the destroyed screen takes its receivers out
            // of the process-wide broadcast manager.
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(managerReceiver);
        if (server != null) {
            server.stop(0);
        }
        AndroidHost.stop();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible;
        // controller is replaced on each open, so tearDown reaches only the latest screen.
        controller = Robolectric.buildActivity(Audio206219.class, intent).setup();
        screen = controller.get();
        // Pumped so that what the startup set in motion has run before the test makes its checks.
        AndroidHost.pump();
    }

    private void open() {
        open(AndroidHost.launcherIntent(Audio206219.class));
    }

    /** Pumps the app until the condition holds (a fetch runs on a worker thread). */
    private static void pumpUntil(BooleanSupplier condition) {
        // Gives up after 50 rounds; the final assertTrue then fails with the condition still
        // false.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            AndroidHost.pump();
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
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

    /** Long-presses a row and picks an entry of the row menu the screen fills. */
    private void rowMenu(int position, int titleRes) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // position must be on screen.
        View row = list().findViewHolderForAdapterPosition(position).itemView;
        // The row fills this menu through createContextMenu as a long press would, so the entries
        // are those the screen adds.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their shown title, so a changed string resource changes which
            // entry is picked.
            if (item.getTitle().toString().equals(screen.getString(titleRes))) {
                // Nothing is pumped here; each caller pumps or polls afterwards.
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no row menu entry " + screen.getString(titleRes));
    }

    private SharedPreferences modes() {
        // The modes live in the preferences file named for AudioActivity, not for this screen.
        return app.getSharedPreferences("com.callador.kicaumania.AudioActivity", Context.MODE_PRIVATE);
    }

    private static void pressButton(int which) {
        // The latest dialog must be an AppCompat AlertDialog, or the cast throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        AndroidHost.pump();
    }

    @Test
    public void opensWithItsPlaylistExpandedThenLoadsItFromTheSavedFile() {
        open();
        // A first start has no saved file, so the manager expands the playlist and announces only
        // that.
        assertEquals(List.of("PLAYLIST_EXPANDED"), managerBroadcasts);
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Tone 3", ((PlaylistAdapter) list().getAdapter()).getItem(2).title);
        // The expansion writes the playlist file that the second open loads.
        assertTrue(app.getFileStreamPath("Audio206219_playlist.json").exists());

        // The screen is destroyed before the list is cleared, so the next check sees only the
        // second open's broadcasts.
        controller.pause().stop().destroy();
        managerBroadcasts.clear();
        open();
        assertEquals(List.of("PLAYLIST_LOADED"), managerBroadcasts);
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(FOLDER, service.getPlaylist().folder);

        // Coming back to the screen reloads the list the manager saved.
        controller.pause().stop();
        AndroidHost.pump();
        managerBroadcasts.clear();
        controller.restart().resume();
        AndroidHost.pump();
        assertEquals(List.of("PLAYLIST_LOADED"), managerBroadcasts);
    }

    @Test
    public void playsPausesStopsAndMovesBetweenTracks() {
        open();
        assertTrue(service.isPlaying());
        assertEquals("Tone 1", text(R.id.track_title));
        // The total time is TRACK_DURATION passed through TimeFormatter, the same formatter the
        // screen uses.
        assertEquals(TimeFormatter.format(AndroidHost.TRACK_DURATION), text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));

        // Pausing swaps the buttons: play becomes visible and pause is removed from the layout.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Next steps from item 0 to item 1, and prev returns to item 0.
        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping clears the title and leaves the play button showing.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seeksWithTheSeekBar() {
        open();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AndroidHost.TRACK_DURATION, bar.getMax());
        // The listener is called with fromUser true, as if the user had dragged the bar to 600 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        AndroidHost.pump();
        // The seek reaches the service, and the bar keeps the position it was moved to.
        assertEquals(600, service.getPosition());
        assertEquals(600, bar.getProgress());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKept() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // A second tap turns shuffle off, and the preference is written as SEQUENTIAL at once.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        // Repeat cycles on each tap: current song, all songs, then off, as the toasts show.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // The menu entries set a mode directly instead of cycling it.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        // The preferences hold the enum names SHUFFLE and ONE_TRACK.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The next start takes the modes from the preferences.
        controller.pause().stop().destroy();
        open();
        // The destroyed screen's service keeps running, so the reopened screen must have pushed
        // the stored modes into its playlist.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        open();
        // Row index 2 is the third item, "Tone 3".
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        AndroidHost.pump();
        assertEquals("Tone 3", service.getCurrentItem().title);
        assertEquals("Tone 3", text(R.id.track_title));
    }

    @Test
    public void sharesWhatIsPlayingAndARow() {
        open();
        menu(R.id.share);
        // getNextStartedActivity consumes the intent, so the next call reads the row share.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Tone 1", shared.getStringExtra(Intent.EXTRA_TEXT));

        // A row share sends the row's title, not the title of the track that is playing.
        rowMenu(1, R.string.audio_context_menu_share);
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Tone 2", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithItsSpinner() {
        open();
        managerBroadcasts.clear();
        // The refresh item is read from the toolbar's menu so the test can see its action view.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);

        // Called directly, without a pump, so the test can see the spinner expanded before the
        // expansion has run.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        AndroidHost.pump();
        assertEquals(List.of("PLAYLIST_EXPANDED"), managerBroadcasts);
        // Once the expansion has run, the spinner is collapsed again.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // Every descriptor of one asset is the same data source for the retriever stand-in.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/tone_2.ogg");
        // The metadata is registered against this source before open, so the screen's lookup for
        // row 1 finds it.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wren");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();

        rowMenu(1, R.string.audio_context_menu_track_info);
        // Polls until the AlertDialog has replaced the first dialog shown.
        pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Wren", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Garden", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // An asset has no server status, so that field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Saves a playlist whose second item is a live stream served on this machine. */
    private void saveLivePlaylist() throws Exception {
        // Port 0 lets the system choose a free port, which the stream URL reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The test answers only this path; the info-dialog checks for this playlist rely on the
        // screen reading this page.
        server.createContext("/7.html", exchange -> {
            // The assertions read this line as 12 current listeners, 9 unique, bitrate 128, and
            // the stream title in the last field.
            byte[] page = "<html><body>12,1,40,500,9,128,Dawn Chorus</body></html>".getBytes(StandardCharsets.UTF_8);
            // The exact body length is given, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = SCREEN;
        expander.folder = FOLDER;
        // The four arrays are parallel, one entry per item: file or URL, title, description and
        // type.
        Playlist playlist = expander.expand(new String[]{"tone_1.ogg", stream}, new String[]{"Tone 1", "Birds live"},
                new String[]{"A tone", "A stream"}, new String[]{"asset", "live"}).build();
        // Written before open, so the manager finds a saved file and loads it instead of
        // expanding.
        new Playlist.PlaylistFile(playlist).write(app, "Audio206219_playlist.json");
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
        saveLivePlaylist();
        open();
        assertEquals(List.of("PLAYLIST_LOADED"), managerBroadcasts);

        rowMenu(1, R.string.audio_context_menu_track_info);
        // The progress dialog shows at once, before any pumping, while the status page is fetched.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        // The dialog title begins with the item title and ends with the stream title from the
        // page.
        assertTrue(title, title.startsWith("Birds live") && title.endsWith("Dawn Chorus"));
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // Expected text is built from the app's format strings with 12 and 9, so a change of
        // wording does not break the check.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    /** The user's answer on the system's write-settings screen. */
    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this uid and package; MODE_ERRORED stands for a
        // refusal and MODE_ALLOWED for a grant.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStoragePermissions() {
        // Storage is reported as mounted, so the ringtone step can go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Refused at first, so the screen must ask for the write-settings grant.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        rowMenu(0, R.string.audio_context_menu_ringtone);
        // The write-settings grant is asked for first.
        pressButton(DialogInterface.BUTTON_POSITIVE);
        // The settings screen is started for a result, so the answer comes back through
        // receiveResult.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The op is allowed before the result arrives, so the screen's recheck on return sees the
        // grant.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        AndroidHost.pump();

        // Then the storage permission; granting it sets the ringtone.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Request code 1 and grant result 0, which is PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(1, storage, new int[]{0});
        AndroidHost.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both granted, the notification and alarm sounds are set at once.
        rowMenu(1, R.string.audio_context_menu_notification_sound);
        AndroidHost.pump();
        rowMenu(2, R.string.audio_context_menu_alarm_sound);
        AndroidHost.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void autoplayPlaysTrackZeroOrTheRequestedTrackButNotFromTheNotification() {
        open();
        // A plain launch plays item 0.
        assertEquals("Tone 1", service.getCurrentItem().title);
        // A track that is playing is never interrupted, so this one is stopped first.
        menu(R.id.stop);
        controller.pause().stop().destroy();

        // AutoPlayTrack 2 selects the third item, "Tone 3".
        open(AndroidHost.launcherIntent(Audio206219.class).putExtra("AutoPlayTrack", 2));
        assertEquals("Tone 3", service.getCurrentItem().title);
        menu(R.id.stop);
        controller.pause().stop().destroy();

        // Even with the service stopped, a return from the notification starts nothing.
        open(AndroidHost.launcherIntent(Audio206219.class).putExtra("fromNotification", true));
        assertTrue(service.isStopped());
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheStatusText() {
        open();
        rowMenu(0, R.string.audio_context_menu_track_info);
        pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // recreate builds a new activity instance, so screen must be read from the controller
        // again.
        controller.recreate();
        screen = controller.get();
        AndroidHost.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The dialog still shows row 0's title, and the player's title is restored.
        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone 1", text(R.id.track_title));
    }

    @Test
    public void aRowActionWithoutAnItemOnlyTellsTheUser() {
        open();
        // The share entry of a row the list no longer has.
        RoboMenuItem share = new RoboMenuItem(7);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        // The only effects are the error toast and no share intent.
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A tap the list reports without a position plays nothing else.
        screen.onItemClick(RecyclerView.NO_POSITION);
        assertEquals("Tone 1", service.getCurrentItem().title);
    }
}
