/*
 * The player kinds that PodcastPreferences reads by name; STREAM is also its default.
 */
package com.telnevel.shelton.music;

public enum PlayerType {
    STREAM
}
