package com.callador.kicaumania;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio206224 owner;
    /**
     * Current audio being dealt with.
     */
    final AudioItem item;

    ShowTrackInfoRunnable(Audio206224 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Clears every field except title and description, so values from an earlier track are not
     * shown in the dialog.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideRefreshProgress();
        this.owner.resetTrackInfoViews();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

}
