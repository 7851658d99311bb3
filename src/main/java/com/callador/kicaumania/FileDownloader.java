/*
 * Downloads files in a started service, one worker thread per source URL. A shared map keyed by
 * URL drops duplicate requests and lets CANCEL find the running download. Each worker broadcasts
 * its progress and result, then removes itself and stops the service once none are left.
 */
package com.callador.kicaumania;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one thread per URL. The request sends ACCEPT_HEADER as
 * Accept; a reply whose type is in UNACCEPTABLE_MIME_TYPES is refused. Without OVERWRITE an
 * existing TO_PATH is kept and reported downloaded. The data goes to TO_PATH.part, renamed when
 * complete. Action CANCEL stops the URL's download started before its TIMESTAMP.
 * Broadcasts, each with the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT, ...): DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED,
 * CANCELLED, ERROR (ERROR_MESSAGE).
 */
public class FileDownloader extends Service {
    /**
     * Guarded by its own monitor, because the main thread adds and cancels entries while worker
     * threads remove them.
     */
    private final Map<String, Download> downloads = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUrl = intent.getStringExtra("com.callador.kicaumania.extra.FROM_URI");
        synchronized (downloads) {
            Download download = downloads.get(fromUrl);
            if ("com.callador.kicaumania.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                long cancelTime = intent.getLongExtra("com.callador.kicaumania.extra.TIMESTAMP", Long.MAX_VALUE);
                // A cancel without TIMESTAMP defaults to Long.MAX_VALUE and stops any running
                // download. One stamped 900 leaves a download stamped 1000 alone, since that
                // download was requested after the cancel.
                if ((download != null) && (download.startTime <= cancelTime)) {
                    download.cancelled = true;
                }
            } else if ((fromUrl != null) && (download == null)) {
                download = new Download(intent);
                downloads.put(fromUrl, download);
                new Thread(download, "FileDownloader").start();
            }
        }
        return START_NOT_STICKY;
    }

    private class Download implements Runnable {
        final Intent request;
        final long startTime;
        /**
         * Volatile because the main thread sets it while the worker's read loop polls it.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            startTime = request.getLongExtra("com.callador.kicaumania.extra.TIMESTAMP", 0);
        }

        //  broadcasts the result with the request's extras
        private void send(String result, Intent extras) {
            Intent intent = new Intent("com.callador.kicaumania.FileDownloader.broadcast." + result);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras are copied first, so a result-specific extra of the same name
            // overrides them.
            intent.putExtras(request);
            if (extras != null) {
                intent.putExtras(extras);
            }
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        private void sendProgress(long progressBytes, long totalBytes) {
            Intent extras = new Intent();
            extras.putExtra("com.callador.kicaumania.extra.PROGRESS_BYTES", progressBytes);
            extras.putExtra("com.callador.kicaumania.extra.TOTAL_BYTES", totalBytes);
            send("PROGRESS", extras);
        }

        @Override
        public void run() {
            try {
                File toFile = new File(request.getStringExtra("com.callador.kicaumania.extra.TO_PATH"));
                // An existing file counts as done at once unless OVERWRITE is set; no connection
                // is made.
                if (toFile.exists() && !request.getBooleanExtra("com.callador.kicaumania.extra.OVERWRITE", false)) {
                    send("DOWNLOADED", null);
                } else {
                    send("DOWNLOADING", null);
                    download(toFile);
                }
            } catch (IOException e) {
                Intent extras = new Intent();
                extras.putExtra("com.callador.kicaumania.extra.ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
                send("ERROR", extras);
            } finally {
                // Removal and the empty check share the lock with onStartCommand, so a request
                // arriving now either finds the entry or starts a new thread before stopSelf runs.
                synchronized (downloads) {
                    downloads.remove(request.getStringExtra("com.callador.kicaumania.extra.FROM_URI"));
                    if (downloads.isEmpty()) {
                        stopSelf();
                    }
                }
            }
        }

        private void download(File toFile) throws IOException {
            String fromUrl = request.getStringExtra("com.callador.kicaumania.extra.FROM_URI");
            File partFile = new File(toFile.getPath() + ".part");
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
            try {
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra("com.callador.kicaumania.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any non-2xx reply fails the download; a 404, for instance, becomes an ERROR
                // broadcast that carries the status and URL.
                if ((code < 200) || (code > 299)) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUrl);
                }
                String contentType = connection.getContentType();
                // Parameters are stripped and case folded, so "Text/HTML; charset=UTF-8" is
                // compared as "text/html".
                String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase() : "";
                ArrayList<String> unacceptable = request.getStringArrayListExtra("com.callador.kicaumania.extra.UNACCEPTABLE_MIME_TYPES");
                if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUrl);
                }
                // -1 when the server sends no length; then the equality test below never matches
                // and only the time test triggers later reports.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                long lastReport = 0;
                toFile.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    // The flag is checked before each read, so a cancel takes effect after at most
                    // one more block.
                    for (int count; !cancelled && ((count = in.read(buffer)) >= 0); ) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // The first block, the last one and then at most four a second are reported.
                        long now = System.currentTimeMillis();
                        // With a 20000-byte file read in 8192-byte blocks, 8192 is reported as the
                        // first block, 16384 only if 250 ms have passed, and 20000 as the total.
                        if ((progressBytes == count) || (progressBytes == totalBytes) || (now - lastReport >= 250)) {
                            sendProgress(progressBytes, totalBytes);
                            lastReport = now;
                        }
                    }
                }
                if (cancelled) {
                    // The partial file is removed and toFile is never touched, so a file kept from
                    // before stays as it was.
                    partFile.delete();
                    send("CANCELLED", null);
                } else if (partFile.renameTo(toFile)) {
                    send("DOWNLOADED", null);
                } else {
                    throw new IOException("Unable to write " + toFile.getPath());
                }
            } catch (IOException e) {
                // Any failure, including a refused rename, deletes the partial file before run
                // turns the exception into an ERROR broadcast.
                partFile.delete();
                throw e;
            } finally {
                connection.disconnect();
            }
        }
    }
}
