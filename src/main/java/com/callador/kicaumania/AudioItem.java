/*
 * Carries one track's location, display text and MediaType. areSame compares uri and title to
 * decide whether two items are the same track. isAsset, isDownloadable and hasUri each test source
 * alone. writeToParcel and CREATOR must handle the seven strings in the same order.
 */
package com.callador.kicaumania;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. It is Parcelable because it travels in intents and saved state
 * (SetRingtoneService's AUDIO_ITEM, the "GettingTrackInfo" bundle entry).
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, set by its track type: an asset inside the playlist folder, a
     * downloadable remote file or a live stream.
     */
    public enum MediaType {
        ASSET, REMOTE, LIVE;

        /** Live streams cannot be downloaded or set as a ringtone; their metadata is a status page. */
        public boolean isLive() {
            return this == LIVE;
        }
    }

    /** Asset file name (relative to Playlist.folder) or http(s) URL; also the cache key. */
    public String uri;
    public String title;
    public String description;
    /**
     * Album, artist and year are not set by the constructor, so they stay null until assigned or
     * read from a parcel.
     */
    public String album;
    public String artist;
    public String year;
    public MediaType source;

    public AudioItem(String uri, String title, String description, MediaType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A sentinel that matches no track (its uri is null). */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, MediaType.ASSET);
    }

    /** True when both are tracks with the same uri and title; null-safe. */
    public static boolean areSame(AudioItem first, AudioItem second) {
        // Example: the same uri with titles "A" and "B" gives false, and two null titles count as
        // equal. Two separate empty() items never match, because the uri check fails, although an
        // item always matches itself.
        return first != null && second != null && (first == second
                || first.uri != null && first.uri.equals(second.uri) && TextUtils.equals(first.title, second.title));
    }

    public boolean matches(AudioItem other) {
        return areSame(this, other);
    }

    /**
     * A null source, possible after unparcelling, makes isAsset, isDownloadable and hasUri all
     * false.
     */
    public boolean isAsset() {
        return source == MediaType.ASSET;
    }

    public boolean isDownloadable() {
        return source == MediaType.REMOTE;
    }

    /** Remote files and streams have a URI worth showing or sharing. */
    public boolean hasUri() {
        return source == MediaType.REMOTE || source == MediaType.LIVE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order is uri, title, description, album, artist, year, source, and createFromParcel
        // reads in exactly this order. Adding a field means changing both sides together.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // A null source is written as a null string, so it comes back as null rather than a
        // default type.
        out.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the three readString calls left to right, so they take uri, title and
            // description in written order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String source = in.readString();
            // An unknown name makes valueOf throw IllegalArgumentException.
            item.source = (source != null ? MediaType.valueOf(source) : null);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
