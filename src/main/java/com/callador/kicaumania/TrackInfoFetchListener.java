package com.callador.kicaumania;

final class TrackInfoFetchListener implements MetadataFetchTask.TrackDialogListener {
    final Audio206224 owner;
    /**
     * Current audio being dealt with.
     */
    final AudioItem item;

    TrackInfoFetchListener(Audio206224 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    /**
     * Only failure types -1 and -3 store the stream URL on the owner; every other type is
     * ignored.
     */
    @Override
    public final void onFailure(String url, int failureType) {
        switch (failureType) {
        case -1:
        case -3:
            this.owner.lastFailedUrl = url;
            break;
        default:
            break;
        }
    }
}
