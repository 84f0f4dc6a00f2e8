/*
 * A single-method callback, so a lambda or an anonymous class can implement it.
 */
package com.telnevel.shelton.music;

/** Receives the tags of a track, or null when none could be read. */
public interface ResultCallback {
    void onResult(TrackInfo trackInfo);
}
