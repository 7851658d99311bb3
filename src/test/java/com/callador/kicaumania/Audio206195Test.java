/*
 * Drives the Audio206195 screen end to end under Robolectric. Each test starts the host with the
 * playback and cache services bound and builds the activity from a launcher intent. It then clicks
 * views and picks menu or context-menu entries, pumping the host after each action so service
 * starts, worker threads and main-thread callbacks settle. Only then does it check views, service
 * state, kept preferences, dialogs, toasts and started intents. tearDown destroys the activity
 * before stopping the host and shuts any local HTTP server.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The jobs of Audio206195, run as a user does them on the screen the launcher opens. */
@RunWith(RobolectricTestRunner.class)
public class Audio206195Test {
    /**
     * The private file the screen saves its expanded playlist to; tests read or write it to set up
     * what the screen loads.
     */
    private static final String PLAYLIST_FILE = "Audio206195_playlist.json";

    /**
     * The application context, used for files, preferences and system services.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<Audio206195> controller;
    private Audio206195 activity;
    /**
     * Set only by the stream-status test; tearDown stops it when present.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Both must be registered before the activity is built, so its bindService calls get each
        // service's own binder.
        AndroidHost.start("com.callador.kicaumania.AudioService", "com.callador.kicaumania.AudioCacheService");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The screen goes first so its unbinding reaches the services before the host destroys
            // them.
            controller.pause().stop().destroy();
        }
        AndroidHost.stop();
        if (server != null) {
            // Delay 0 closes the server at once.
            server.stop(0);
        }
    }

    private Audio206195 open(Intent intent) {
        // setup() takes the activity through create, start, resume and first layout; the pump then
        // lets service connections and any starts it sent settle.
        controller = Robolectric.buildActivity(Audio206195.class, intent).setup();
        activity = controller.get();
        AndroidHost.pump();
        return activity;
    }

    private Audio206195 open() {
        return open(AndroidHost.launcherIntent(Audio206195.class));
    }

    private static AudioService service() {
        return AndroidHost.service("com.callador.kicaumania.AudioService");
    }

    /** The MediaPlayer stand-in gives every track this duration. */
    private static void tracksLast(int millis) {
        // Replaces the host's duration for every data source set afterwards, so tests call it
        // before open().
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    private static void await(BooleanSupplier done) {
        // Ten seconds of wall-clock time, with a full pump per round so work on other threads can
        // finish between checks.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AndroidHost.pump();
        }
        // Checked once more after the loop, so a timeout fails here instead of running on with
        // stale state.
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AndroidHost.pump();
    }

    private MenuItem menuItem(int id) {
        // The options menu is read from the toolbar view.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void chooseMenu(int id) {
        // Calls the handler directly, so the item need not be visible or shown as an action.
        activity.onOptionsItemSelected(menuItem(id));
        AndroidHost.pump();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only laid-out rows are found, so a position must be on screen; all three rows here are.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String rowTitle(int position) {
        return text(row(position), R.id.row_title);
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    private void chooseRowMenu(int position, int group) {
        // A detached builder lets the row fill its own context menu without a long-press gesture.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry with the wanted group is the one chosen.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // A group the row does not offer fails the test instead of doing nothing.
        throw new AssertionError("no entry of group " + group);
    }

    private static Intent nextSend(Activity activity) {
        // Takes the next started activity off the shadow's queue, so repeated calls see successive
        // intents.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    /** Whether the app may modify system settings: MODE_DEFAULT as installed, MODE_ALLOWED once allowed. */
    private void writeSettings(int mode) {
        // Write-settings access is an app-op keyed by uid and package rather than a runtime
        // permission, so it is set on the AppOpsManager shadow.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), mode);
    }

    private SharedPreferences modes() {
        // The preferences named after AudioActivity, where the kept shuffle and repeat modes are
        // found.
        return context.getSharedPreferences("com.callador.kicaumania.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void opensWithItsPlaylistExpandedSavedAndLoadedNextTime() throws Exception {
        open();

        assertEquals("Audio 206195", activity.getSupportActionBar().getTitle().toString());
        // Three rows, one per track the screen expands on its first start.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone 1", rowTitle(0));
        assertEquals("Tone 3", rowTitle(2));
        // Opening has already saved the expanded playlist to the private file.
        assertTrue(context.getFileStreamPath(PLAYLIST_FILE).exists());
        assertEquals("playback and cache services bound", 2,
                shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        // The next start reads the saved file instead of expanding the arrays again.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(context, PLAYLIST_FILE);
        Playlist saved = file.read(context);
        controller.pause().stop().destroy();
        AndroidHost.pump();
        // Destroying the screen releases both bindings.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        saved.getItem(1).title = "Tone 2, saved";
        new Playlist.PlaylistFile(saved).write(context, PLAYLIST_FILE);

        open();
        assertEquals("Tone 2, saved", rowTitle(1));
    }

    @Test
    public void playsPausesStopsAndSkipsWithTitleAndTimes() {
        // 125000 ms formats as "2:05" and becomes the seek bar's maximum.
        tracksLast(125000);
        open();
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Advances the main looper's clock by 61 s, running every delayed task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The label shows the position the screen polls once a second.
        assertTrue(text(R.id.time_current), text(R.id.time_current).matches("1:0[01]"));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("the time blinks while paused", View.INVISIBLE,
                activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Tone 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 2", text(R.id.track_title));

        chooseMenu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seeksWithTheSeekBar() {
        tracksLast(125000);
        open();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());

        // Calls the listener as a user drag would, with fromUser true; the service position and
        // the label both follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        AndroidHost.pump();

        assertEquals(61000, service().getPosition());
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKept() {
        open();

        // Each click toggles shuffle, and the toast, the kept preference and the service change
        // together.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Starting from off, each click moves repeat on: current song, then all songs, then off
        // again.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));

        chooseMenu(R.id.shuffle_mode_on);
        chooseMenu(R.id.repeat_mode_single);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));

        // A new start of the screen shows the kept choices in its menu.
        controller.pause().stop().destroy();
        open();
        // Called by hand so the checked states come from the kept preferences on the menu as
        // built.
        activity.onPrepareOptionsMenu(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        // The reopened screen handed the kept repeat mode to the service's playlist too.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        open();

        // A plain click on a row selects and plays that track.
        row(2).performClick();
        AndroidHost.pump();

        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertEquals("Tone 3", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
    }

    @Test
    public void sharesWhatIsPlayingAndARow() {
        open();

        // Share sends ACTION_SEND with the title now playing.
        chooseMenu(R.id.share);
        assertEquals("Listening to Tone 1", nextSend(activity).getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 1 shares that row's track, not the one playing.
        chooseRowMenu(1, 4);
        AndroidHost.pump();
        assertEquals("Listening to Tone 2", nextSend(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithProgress() {
        open();
        MenuItem refresh = menuItem(R.id.refresh);
        assertNotNull(refresh);
        // Kept so the refresh can be shown to load a new Playlist object rather than keep the old
        // one.
        Playlist before = Audio206195_PlaylistManager.getLoadedPlaylist();

        activity.onOptionsItemSelected(refresh);
        // Checked before pumping: the action view expands at once and collapses only when the
        // background expansion ends.
        assertTrue("progress shows", refresh.isActionViewExpanded());
        AndroidHost.pump();

        assertFalse("progress ends", refresh.isActionViewExpanded());
        Playlist after = Audio206195_PlaylistManager.getLoadedPlaylist();
        assertTrue(after != before && after.size() == 3);
        assertEquals("Tone 3", rowTitle(2));
    }

    /** Saves this screen's playlist file with a live stream after the first tone, as a refresh would. */
    private void saveLivePlaylist(String stream) throws Exception {
        // Expands two entries, an asset tone and the given live URL, from parallel arrays of
        // sources, titles, descriptions and kinds; folder is the asset directory the tone's name
        // resolves in.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio206195.class.getName(), "Live");
        expander.folder = "Audio206195/playlist_682254_672437_206195";
        Playlist playlist = expander.expand(new String[]{"tone_1.ogg", stream}, new String[]{"Tone 1", "Radio"},
                new String[]{"A tone", "A station"}, new String[]{"asset", "live"}).build();
        new Playlist.PlaylistFile(playlist).write(context, PLAYLIST_FILE);
    }

    /** The info dialog's view, once the progress dialog has given way to it. */
    private View infoDialog() {
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be up before any pump, since await pumps until the info dialog
        // replaces it.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing() && !progress.isShowing());
        return info.getWindow().getDecorView();
    }

    @Test
    public void trackInfoShowsProgressThenTheTrackOrTheStreamStatus() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // A comma-separated status line; the assertions read 12 as listeners, 9 as unique
            // listeners, 128 as bitrate and the last field as the song.
            byte[] body = "<html><body>12,1,30,100,9,128,Evening Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only /7.html is served, so the status page is requested at the stream's host and port
        // while the stream path itself is never fetched.
        saveLivePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        open();

        chooseRowMenu(0, 6);
        View info = infoDialog();
        assertEquals("Tone 1", text(info, R.id.title_text));
        assertEquals("A tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The live row's dialog puts the song under the station title after a blank line and fills
        // the status text from the page.
        chooseRowMenu(1, 6);
        info = infoDialog();
        // The dialog joins lines with the platform separator, so the expected text does too.
        String separator = System.getProperty("line.separator");
        assertEquals("Radio" + separator + separator + "Evening Song", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online" + separator + "Listeners: 12 (9 unique)"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbit/s"));
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStoragePermissions() {
        // Mounted storage, both permissions denied and the write-settings app-op at its default
        // together give a fresh install.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_DEFAULT);
        open();

        // Group 1 on row 0 asks for a ringtone; the positive button of the dialog that follows
        // opens the write-settings screen for this package.
        chooseRowMenu(0, 1);
        AndroidHost.pump();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.pump();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.callador.kicaumania", settings.intent.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The app-op is allowed before the settings screen's result arrives, after which the
        // screen requests the storage permission.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded first and then reported, as the system does after the user
        // accepts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AndroidHost.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        // With both granted, notification and alarm sounds are set at once.
        chooseRowMenu(1, 2);
        // Group 3 on row 2 sets the alarm sound; one pump then runs both requests.
        chooseRowMenu(2, 3);
        AndroidHost.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void autoplaysOnAFreshLaunchOrTheAskedTrackButNotFromTheNotification() {
        open();
        // A plain launcher start plays the first track.
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        // Moving to the second track lets the next launch show whether the place was kept.
        click(R.id.next);
        controller.pause().stop().destroy();

        // Opened from the notification, the screen shows the service's current track rather than
        // restarting at the first.
        open(AndroidHost.launcherIntent(Audio206195.class).putExtra("fromNotification", true));
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals("Tone 2", text(R.id.track_title));

        chooseMenu(R.id.stop);
        controller.pause().stop().destroy();
        // AutoPlayTrack picks the index played on launch, here the third track.
        open(AndroidHost.launcherIntent(Audio206195.class).putExtra("AutoPlayTrack", 2));
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheStatusText() {
        open();
        chooseRowMenu(2, 6);
        infoDialog();
        // The status text before recreation, compared with the one after it.
        String status = text(R.id.track_title);

        // recreate destroys and rebuilds the activity as a configuration change does, passing
        // saved state to the new instance.
        controller.recreate();
        activity = controller.get();
        AndroidHost.pump();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        // A reference check: the dialog must belong to the rebuilt activity, not to the destroyed
        // one.
        assertTrue("the new screen's own dialog", info.getOwnerActivity() == activity);
        assertEquals("Tone 3", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(status, text(R.id.track_title));
    }

    @Test
    public void aRowActionWithoutItsTrackOnlySaysSo() throws Exception {
        // No server is started here; the URL only gives the second row a live stream.
        saveLivePlaylist("http://127.0.0.1:9/stream");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();

        // A bare item carries no row's menu info, so the screen cannot tell which track the share
        // is for.
        RoboMenuItem share = new RoboMenuItem(5);
        share.setGroupId(4);
        activity.onContextItemSelected(share);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Group 2 on the live row is refused with a toast even though both permissions are already
        // granted.
        chooseRowMenu(1, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    }
}
