/*
 * Static helper: when a is non-null, a.equals(b) decides, so a's equals rules apply.
 */
package com.telnevel.shelton.music;

/** Null-safe equality. */
public final class EqualsUtils {
    private EqualsUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
