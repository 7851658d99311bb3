/*
 * Receives metadata-fetch results for one audio item on behalf of Audio206196, passing Shoutcast
 * info to postTrackInfo with that item and possibly recording the URL of a failed fetch.
 */
package com.callador.kicaumania;

final class Audio206196TrackInfoFetchListener implements MetadataFetchTask.TrackDialogListener {
    final Audio206196 outer;
    final AudioItem item;

    Audio206196TrackInfoFetchListener(Audio206196 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.outer.postTrackInfo(this.item, info);
    }

    @Override
    public final void onFailure(String url, int code) {
        // Only codes -3 and -1 store the URL in lastFailedUrl. Any other code leaves it
        // unchanged.
        switch (code) {
            // Case -3 falls through to the same assignment as -1; the default branch is empty.
            case -3:
            case -1:
                this.outer.lastFailedUrl = url;
            default:
        }
    }
}
