/*
 * Single-method callback through which the tag-reading tasks hand back their TrackInfo result.
 */
package com.callador.kicaumania;

/**
 * Receives the tags read by AssetInfoTask or HttpInfoTask, on the UI thread. The info is null
 * when the tags could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
