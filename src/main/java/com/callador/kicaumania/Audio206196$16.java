package com.callador.kicaumania;

final class Audio206196$16 implements TrackInfoLookup.TrackDialogListener {
    final Audio206196 outer;
    final AudioItem item;

    Audio206196$16(Audio206196 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ItemResult result) {
        Audio206196.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastTrackInfoError. Any other code leaves it
        // unchanged.
        switch (code) {
            case -3:
            case -1:
                this.outer.lastTrackInfoError = message;
            default:
        }
    }
}
