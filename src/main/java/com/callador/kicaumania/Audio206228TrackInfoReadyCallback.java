/*
 * Completes a track info lookup for one item of Audio206228. It writes every trackInfo field, with
 * title and description from the item and artist, album and year from the result when present. It
 * then opens dialog 2 with showingTrackInfo set.
 */
package com.callador.kicaumania;

final class Audio206228TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio206228 audio;
    final AudioItem item;

    Audio206228TrackInfoReadyCallback(Audio206228 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the fields are reset and dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.stopTrackInfoLoading();
        this.audio.trackInfoTitle = this.item.title;
        // A null result shows the item's title and description with a blank artist, album and
        // year.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast text is cleared on both branches, so none is left from an earlier lookup.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        // The flag is true before dialog 2 is requested below.
        this.audio.showingTrackInfo = true;
        // The dialog's views are reset after the fields are filled and updated, then it is shown.
        this.audio.resetTrackInfoViews();
        this.audio.showDialog(2);
    }
}
