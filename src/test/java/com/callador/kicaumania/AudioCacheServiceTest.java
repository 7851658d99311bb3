/*
 * Drives AudioCacheService the way screens do: AndroidHost starts it, the service object is taken
 * from its binder, and tests either send it action intents or call its methods directly. A JDK
 * HttpServer on a free loopback port serves the audio and the error pages. One receiver collects
 * every local broadcast in order, and tests search that list by action after pumping the host. The
 * /tone.ogg handler stalls after 1000 bytes on a latch, so a test can watch or cancel a download
 * midway and then let it finish. Tear-down releases the latch, stops the server and the service,
 * and clears the maps kept for both cache file names, so no state carries into the next test.
 */
package com.callador.kicaumania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's jobs, run through its intents and binder the way the screens use them,
 * against a file server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The tests append short names to these prefixes, such as DOWNLOAD, DOWNLOADED or FROM_URI.
     */
    private static final String ACTION = "com.callador.kicaumania.AudioCache.action.";
    private static final String BROADCAST = "com.callador.kicaumania.AudioCache.broadcast.";
    private static final String EXTRA = "com.callador.kicaumania.extra.";
    /**
     * tearDown calls putCacheMap with null under both names, so a map kept in the class by one
     * test is never seen by the next.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String SCREEN_FILE = "Audio206195_cache.dat";

    /**
     * Each byte is its index mod 256, wrapping through negative values. A dropped or reordered
     * range in the stored file therefore fails the byte-for-byte comparison.
     */
    private final byte[] audio = new byte[20000];
    /** The server sends the first 1000 bytes of /tone.ogg, then waits for this. */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Holds broadcasts in arrival order since setUp or the last clear(). received() returns the
     * first match, so tests clear the list before a phase that expects the same action again.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Port 0 lets the OS choose a free port, and url() reads it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // The Content-Length announces all 20000 bytes up front. The client therefore knows
            // the total, shown as the notification's progress max, while only 1000 bytes have
            // arrived.
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, 1000);
                out.flush();
                // Waits at most 5 seconds for release and sends the rest even after a timeout. If
                // the client has closed the connection, the write throws IOException and the catch
                // swallows it.
                release.await(5, TimeUnit.SECONDS);
                out.write(audio, 1000, audio.length - 1000);
            } catch (InterruptedException | IOException e) {
                //  the client went away
            }
        });
        // The 404 and the HTML 200 reply share one small HTML body. The service must reject the
        // second by its content type alone.
        server.createContext("/missing.ogg", exchange -> reply(exchange, 404, "text/plain"));
        server.createContext("/page.html", exchange -> reply(exchange, 200, "text/html; charset=utf-8"));
        // With a cached pool, a stalled /tone.ogg handler does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        // An intent matches only when every category it carries is in the filter, so DEFAULT is
        // listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // The receiver is registered before the service starts, so broadcasts sent during start-up
        // are collected too.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startService();
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a stalled handler finish instead of waiting out its
        // 5-second timeout before the server stops.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // onDestroy is called directly because the test holds the service object. AndroidHost is
        // stopped last, so the next setUp starts a fresh service.
        cache.onDestroy();
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        AudioCacheService.putCacheMap(SCREEN_FILE, null);
        AndroidHost.stop();
    }

    /**
     * Sends a fixed HTML body with the given status and content type, for the error and wrong-type
     * endpoints.
     */
    private static void reply(HttpExchange exchange, int code, String type) throws IOException {
        byte[] body = "<html>not audio</html>".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    //  starts the service and takes it from its binder, as a screen's connection does
    @SuppressWarnings("unchecked")
    private void startService() {
        AndroidHost.start("com.callador.kicaumania.AudioCacheService");
        IBinder binder = AndroidHost.<AudioCacheService>service("com.callador.kicaumania.AudioCacheService")
                .onBind(new Intent(app, AudioCacheService.class));
        // The binder is a ServiceBinder whose serviceReference yields the running service. The
        // unchecked cast is the reason for the annotation.
        cache = ((ServiceBinder<AudioCacheService>) binder).serviceReference.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String fromUrl) {
        // Only FROM_URI is set here; tests needing AUTOPLAY or FILENAME build their intents
        // inline.
        app.startService(new Intent(ACTION + action).setClass(app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", fromUrl));
    }

    /**
     * Returns null when no such broadcast has arrived. Callers use that both to wait and to assert
     * absence.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                return intent;
            }
        }
        return null;
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under that id, which is how tests check that the
        // download notification is gone.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /**
     * Pumps in 50 ms steps, at most 100 times (about 5 seconds of host time), and stops early once
     * done holds. The final assertTrue fails the test if it never does.
     */
    private void pumpUntil(BooleanSupplier done) {
        for (int i = 0; (i < 100) && !done.getAsBoolean(); i++) {
            AndroidHost.pump(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Releases the latch first so the whole file arrives without a stall, then waits for
     * DOWNLOADED. Returns the local path the service assigned to the URL.
     */
    private String downloadFully(String fromUrl) {
        release.countDown();
        assertTrue(cache.download(fromUrl));
        pumpUntil(() -> received("DOWNLOADED") != null);
        return cache.getCachedPath(fromUrl);
    }

    @Test
    public void downloadShowsProgressStoresTheFileAndPlaysIt() throws Exception {
        String fromUrl = url("/tone.ogg");
        // With autoplay on, the service should fire this PendingIntent; the last checks look for
        // test.PLAY among the app's broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), 0);
        app.startService(new Intent(ACTION + "DOWNLOAD").setClass(app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", fromUrl)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // Progress above zero means bytes have arrived, while the server is still held at 1000, so
        // the item must still be DOWNLOADING.
        pumpUntil(() -> (downloadNotification() != null)
                && (downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0));
        Notification progress = downloadNotification();
        String path = cache.getCachedPath(fromUrl);
        // The notification text is the cached file's name. Progress cannot pass the 1000 bytes
        // sent so far, and the max is the full 20000 from the Content-Length.
        assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) <= 1000);
        assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(fromUrl).state);

        // Lets the server send the remaining 19000 bytes.
        release.countDown();
        pumpUntil(() -> received("DOWNLOADED") != null);
        assertEquals(path, received("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = cache.getCacheItem(fromUrl);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
        // The progress notification is removed once the download has finished.
        assertNull(downloadNotification());
    }

    @Test
    public void secondRequestIsAnsweredFromTheCache() {
        String fromUrl = url("/tone.ogg");
        String path = downloadFully(fromUrl);
        broadcasts.clear();

        // Returns true even though nothing is fetched, because the URL is already cached. The
        // answer is ALREADY_IN_CACHE with the same path and no DOWNLOADING.
        assertTrue(cache.downloadAudio(fromUrl, false, false, null));
        AndroidHost.pump();
        assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(received("DOWNLOADING"));
        // The state returns to READY instead of staying DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(fromUrl).state);
        // No download started, so no "downloading" notification is left behind.
        assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesTheFile() {
        String fromUrl = url("/tone.ogg");
        String path = downloadFully(fromUrl);

        // Deletion goes through an intent, as a screen sends it, not through a direct call.
        send("DELETE", fromUrl);
        pumpUntil(() -> received("DELETED") != null);
        assertEquals(path, received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(fromUrl));
        // The item stays in the map in READY state but is no longer marked as cached.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(fromUrl).state);
    }

    @Test
    public void cancelStopsARunningDownload() {
        String fromUrl = url("/tone.ogg");
        assertTrue(cache.download(fromUrl));
        // The server is held at 1000 bytes, so the download is still running when the cancel
        // comes.
        pumpUntil(() -> cache.getCacheItem(fromUrl).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(fromUrl);
        // The cancel is issued and pumped while the transfer is blocked. The latch is released
        // only afterwards.
        AndroidHost.pump();
        release.countDown();
        pumpUntil(() -> cache.getCacheItem(fromUrl).state == CacheItem.CacheState.CANCELLED);
        String path = cache.getCachedPath(fromUrl);
        // Neither the final file nor its .part file may remain, and neither DOWNLOADED nor a
        // notification is left.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertNull(received("DOWNLOADED"));
        assertNull(downloadNotification());
    }

    @Test
    public void cacheIsKeptAcrossARestart() {
        String kept = url("/kept.ogg");
        String merged = url("/merged.ogg");
        // kept goes into CACHE_FILE's map, and SAVE_CACHE with a FILENAME extra writes that map
        // out.
        cache.changeCacheFile(CACHE_FILE);
        cache.setItemFlag(kept, true);
        cache.setItemStatus(kept, CacheItem.CacheState.DOWNLOADED);
        app.startService(new Intent(ACTION + "SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", CACHE_FILE));
        pumpUntil(() -> received("SAVED") != null);
        // A screen's own cache file, as an older version left it.
        cache.changeCacheFile(SCREEN_FILE);
        AndroidHost.pump();
        cache.setItemStatus(merged, CacheItem.CacheState.QUEUED);
        broadcasts.clear();
        app.startService(new Intent(ACTION + "SAVE_CACHE").setClass(app, AudioCacheService.class));
        pumpUntil(() -> received("SAVED") != null);
        assertEquals(SCREEN_FILE, received("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // The process ends: the service goes and with it the maps held in memory.
        cache.onDestroy();
        AndroidHost.pump();
        // With both maps dropped, anything seen after the restart can only come from the files on
        // disk.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        AudioCacheService.putCacheMap(SCREEN_FILE, null);
        startService();
        broadcasts.clear();

        cache.changeCacheFile(CACHE_FILE);
        // loadAndMerge reads SCREEN_FILE into the current CACHE_FILE map and removes the file
        // afterwards. The test waits for the file to disappear as the sign that the merge is done.
        cache.loadAndMerge(SCREEN_FILE);
        pumpUntil(() -> !app.getFileStreamPath(SCREEN_FILE).exists());
        assertNotNull(received("LOADED"));
        // kept comes back from CACHE_FILE and merged from the screen's file, each with the state
        // it was saved with.
        assertTrue(cache.isCached(kept));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(kept).state);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(merged).state);
    }

    @Test
    public void failedDownloadsReportTheirError() {
        String missing = url("/missing.ogg");
        assertTrue(cache.download(missing));
        pumpUntil(() -> received("ERROR") != null);
        // The error message carries the HTTP status, and no file is left at the path the URL maps
        // to.
        assertTrue(received("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(missing).state);
        assertFalse(new File(cache.getCachedPath(missing)).exists());
        assertNull(downloadNotification());

        // An HTML page is not taken for audio.
        broadcasts.clear();
        String page = url("/page.html");
        assertTrue(cache.download(page));
        pumpUntil(() -> received("ERROR") != null);
        // Rejected by content type, so the message names text/html.
        assertTrue(received("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(cache.getCachedPath(page)).exists());
    }

    @Test
    public void withoutNetworkNothingIsDownloaded() {
        // With no active network, download refuses at once and returns false, and nothing is
        // broadcast or notified.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        String fromUrl = url("/tone.ogg");
        assertFalse(cache.download(fromUrl));
        AndroidHost.pump();
        assertNull(received("DOWNLOADING"));
        assertNull(downloadNotification());
        // All three NetworkUtils checks read the same connectivity state, and with no network all
        // of them are false.
        assertFalse(NetworkUtils.isAvailable() || NetworkUtils.isWifi() || NetworkUtils.isDownloadAllowed());

        // Wi-Fi, and mobile data unless Data Saver holds the app back.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isWifi() && NetworkUtils.isDownloadAllowed());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(!NetworkUtils.isWifi() && NetworkUtils.isDownloadAllowed());
        // Mobile data stays active; only the background restriction changes, and that alone turns
        // isDownloadAllowed off.
        shadowOf(manager).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertFalse(NetworkUtils.isDownloadAllowed());
    }
}
