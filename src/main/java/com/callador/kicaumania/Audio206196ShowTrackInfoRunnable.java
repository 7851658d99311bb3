package com.callador.kicaumania;

final class Audio206196ShowTrackInfoRunnable implements Runnable {
    final Audio206196 outer;
    final AudioItem item;

    Audio206196ShowTrackInfoRunnable(Audio206196 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    /**
     * Shows item's title and description with every other track-info field blank. Unlike the
     * lookup callback, resetTrackInfoViews runs here before the fields are set.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoLoading();
        this.outer.resetTrackInfoViews();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
