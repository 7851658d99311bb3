/*
 * On receiving track info, closes dialog 3, calls stopTrackInfoLoading, fills the owner's
 * track-info fields from the item and the result, refreshes and resets the views, then opens
 * dialog 2.
 */
package com.callador.kicaumania;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio206224 owner;
    /**
     * Current audio being dealt with.
     */
    final AudioItem item;

    TrackInfoReadyCallback(Audio206224 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoLoading();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks artist, album and year, so values from an earlier track are not
            // shown. The Shoutcast field is always cleared.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.resetTrackInfoViews();
        this.owner.showDialog(2);
    }
}
