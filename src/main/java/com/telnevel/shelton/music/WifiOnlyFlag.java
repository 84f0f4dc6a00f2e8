/*
 * Process-wide switch read through isEnabled; it is volatile so that a write on one thread is seen
 * on others.
 */
package com.telnevel.shelton.music;

/** The app's "downloads allowed" setting. It is on unless the app turns it off. */
public final class WifiOnlyFlag {
    static volatile boolean enabled = true;

    private WifiOnlyFlag() {
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
