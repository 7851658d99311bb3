/*
 * Runs MetadataFetchTask against a loopback HttpServer whose reply is whatever the page field
 * holds when a request arrives. Every listener callback is appended to calls in order. fetch waits
 * for the background work, checks that nothing reached the listener yet, then idles the main
 * looper so the result is delivered. The cases are a well-formed comma list, two malformed pages,
 * and a port with nothing listening.
 */
package com.callador.kicaumania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
    private HttpServer server;
    private String page;
    private String userAgent;

    /** What the listener was told, in order. */
    private final List<Object> calls = new ArrayList<>();

    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The returned URL ends in /stream, yet only /7.html is served. A successful read
        // therefore shows that the task builds the status page path from the stream URL. The
        // request's User-Agent is kept for the first test.
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * task.get() blocks until the background work ends. The size check proves the listener is
     * called only once the main looper runs.
     */
    private void fetch(String url) throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.TrackDialogListener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onFailure(String badHtml, int code) {
                calls.add(badHtml);
                calls.add(code);
            }
        });
        int before = calls.size();
        task.execute(url);
        task.get();
        assertEquals("delivered on the UI thread only", before, calls.size());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusPageOfTheStream() throws Exception {
        // Seven comma-separated fields. The title keeps its own comma, so only the first six
        // commas split fields.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,500,9,128,Birds, Live at Dawn</body></html>";
        fetch(serve());

        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Birds, Live at Dawn", info.getDescription());
        assertTrue(userAgent.startsWith("Mozilla/"));
    }

    @Test
    public void aReplyThatIsNoStatusPageFailsWithTheRequestedUrl() throws Exception {
        // Serving starts first and page is set afterwards, because the handler reads page anew on
        // each request.
        String url = serve();
        page = "<html><body>Not here</body></html>";
        fetch(url);
        page = "<html><body>a,b,c,d,e,f,g</body></html>";
        fetch(url);

        // Each failed fetch records three entries: onFailure's URL (passed as badHtml) and code,
        // then a null info. A page without a comma list gives -1; seven fields that are not
        // numbers give -3.
        assertEquals(6, calls.size());
        assertEquals(url, calls.get(0));
        assertEquals(-1, calls.get(1));
        assertNull(calls.get(2));
        assertEquals(url, calls.get(3));
        assertEquals(-3, calls.get(4));
        assertNull(calls.get(5));
    }

    @Test
    public void noServerFailsWithAnotherCodeAndStillEndsTheWait() throws Exception {
        int port;
        // Binding to port 0 and closing the socket yields a port with no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        fetch("http://127.0.0.1:" + port + "/stream");

        // Still three entries ending in a null info, with a code distinct from both page errors.
        assertEquals(3, calls.size());
        int code = (Integer) calls.get(1);
        assertNotEquals(-1, code);
        assertNotEquals(-3, code);
        assertNull(calls.get(2));
    }
}
