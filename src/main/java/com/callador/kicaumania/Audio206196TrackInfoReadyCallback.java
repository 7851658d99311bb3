/*
 * Runs when track info arrives for one item: it removes dialog 3, stops the loading state, fills
 * the owner's track-info fields and shows dialog 2.
 */
package com.callador.kicaumania;

final class Audio206196TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio206196 outer;
    final AudioItem item;

    Audio206196TrackInfoReadyCallback(Audio206196 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoLoading();
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year blank; title and description always come
        // from the item, and Shoutcast is always blank.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        // Runs after updateTrackInfoViews and just before the dialog is shown.
        this.outer.resetTrackInfoViews();
        this.outer.showDialog(2);
    }
}
