/*
 * Holds a live stream's status as public counters plus a song text, with one shared empty instance
 * that callers compare by identity to mean that no status was read.
 */
package com.callador.kicaumania;

/**
 * A live stream's status as its server's status page reports it. The counts are as the server
 * gave them; online is non-zero while the stream has a source.
 */
public class ShoutcastInfo {
    /**
     * Built with the defaults, so all counts are 0 and the description is empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String description = "";

    /**
     * The shared "no status" instance. Callers test for it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The stream's current song title; never null, empty when the server gave none.
     */
    public String getDescription() {
        return description;
    }
}
