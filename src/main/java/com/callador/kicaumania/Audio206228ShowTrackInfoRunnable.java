/*
 * Shows the track dialog of Audio206228 for one item without fetched metadata. The item's title
 * and description fill the trackInfo fields, and artist, album, year and the Shoutcast text are
 * cleared.
 */
package com.callador.kicaumania;

final class Audio206228ShowTrackInfoRunnable implements Runnable {
    /**
     * The activity whose dialogs and fields are changed, and the item whose text is shown.
     */
    final Audio206228 audio;
    final AudioItem item;

    Audio206228ShowTrackInfoRunnable(Audio206228 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopTrackInfoLoading();
        // Here the dialog's views are reset before the fields are set, unlike the track-info
        // callback, which resets them after updating.
        this.audio.resetTrackInfoViews();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
