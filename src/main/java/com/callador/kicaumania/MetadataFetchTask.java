/*
 * Fetches a stream server's status line off the UI thread and parses it into a ShoutcastInfo. Each
 * failure stores a code in the failure field and returns null, and onPostExecute passes that code
 * with the URL to the listener. The connection is always closed before the body is parsed.
 */
package com.callador.kicaumania;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's status page, scheme://host:port/7.html, whose
 * body reads "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE". Results reach the listener on the UI thread; a cancelled task calls nothing.
 */
public class MetadataFetchTask extends CancelableTask<String, ShoutcastInfo> {

    /**
     * Receives the outcome. After a failure, onFailure comes first and then onShoutcastInfo(null),
     * so the caller's wait always ends.
     */
    public interface TrackDialogListener {
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * Codes -1 (the reply is not a status page) and -3 (its fields are not numbers) hand back
         * the requested stream URL; -2 (no reply: I/O error or timeout) hands it back too.
         */
        void onFailure(String url, int code);
    }

    private static final int NOT_STATUS_PAGE = -1;
    private static final int NO_REPLY = -2;
    private static final int BAD_FIELDS = -3;
    /** The server sends the audio stream itself to a client that is not a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 15000;
    /** A status page is a few hundred bytes; a longer reply (such as audio) is not one. */
    private static final int MAX_PAGE_BYTES = 16384;

    private final TrackDialogListener listener;
    /**
     * Stored in doInBackground so onPostExecute can hand it back with a failure.
     */
    private String url;
    /**
     * Written on the worker thread before a null result; AsyncTask makes it visible to
     * onPostExecute.
     */
    private int failure;

    public MetadataFetchTask(TrackDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        String body;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Keeps the stream's scheme, host and port and replaces only the path. A stream on
            // port 8000 at /live is asked for /7.html on port 8000, and a URL with no port keeps
            // -1, which means the scheme's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200, redirects included, is treated as not being a status
            // page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                failure = NOT_STATUS_PAGE;
                return null;
            }
            body = read(connection.getInputStream());
            if (body == null) {
                failure = NOT_STATUS_PAGE;
                return null;
            }
        } catch (IOException | RuntimeException e) {
            failure = NO_REPLY;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The song title may hold commas, so the body is split at most 7 ways.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            failure = NOT_STATUS_PAGE;
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field is STREAMSTATUS, stored as online.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            failure = BAD_FIELDS;
            return null;
        }
    }

    /**
     * The reply as text, or null when it is longer than a status page can be.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                // Stops reading as soon as the total passes 16384 bytes, so an endless audio reply
                // cannot fill memory.
                if (out.size() > MAX_PAGE_BYTES) {
                    return null;
                }
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onFailure(url, failure);
        }
        listener.onShoutcastInfo(info);
    }
}
