/*
 * Reads a track's metadata off the UI thread from a URL or a local path, and passes the result, or
 * null on failure, to a callback.
 */
package com.callador.kicaumania;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given as an http(s) URL or a file path, and hands them to the
 * callback on the UI thread. A cancelled task calls nothing.
 */
public class HttpInfoTask extends CancelableTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public HttpInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // The two-argument form with a header map is used for network URLs; the
                // one-argument form is used for local paths.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Any failure to open or read the source becomes a null result for the callback.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including after a failure in setDataSource.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
