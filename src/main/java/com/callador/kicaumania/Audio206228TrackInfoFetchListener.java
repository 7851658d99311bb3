/*
 * Relays a MetadataFetchTask outcome for one item to Audio206228. Success calls showTrackInfo with
 * the stored item, and failure can only change lastFailedUrl.
 */
package com.callador.kicaumania;

/**
 * Forwards Shoutcast results for one item to the Audio206228 activity.
 */
final class Audio206228TrackInfoFetchListener implements MetadataFetchTask.TrackDialogListener {
    /**
     * Fixed at construction, so each callback is tied to the item the fetch was started for.
     */
    final Audio206228 audio;
    final AudioItem item;

    Audio206228TrackInfoFetchListener(Audio206228 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    /**
     * -3 and -1 fall through to store the stream URL, and every other code is ignored.
     */
    @Override
    public final void onFailure(String url, int code) {
        // Only keep the URL for the codes -3 and -1.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastFailedUrl = url;
            default:
        }
    }
}
