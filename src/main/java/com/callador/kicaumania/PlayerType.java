/*
 * A single-value enum; every caller receives STREAM.
 */
package com.callador.kicaumania;

/**
 * How AudioService plays a track. Only streaming through MediaPlayer exists.
 */
public enum PlayerType {
    STREAM
}
