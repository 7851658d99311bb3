package com.callador.kicaumania;

final class Audio206228$18 implements Runnable {
    final Audio206228 audio;
    final AudioItem item;

    Audio206228$18(Audio206228 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio206228.resetTrackInfo(this.audio);
        // Here the dialog is prepared before the fields are set, unlike the track-info callback,
        // which prepares it after refreshing.
        Audio206228.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio206228.refreshTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
