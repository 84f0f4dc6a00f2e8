/*
 * Static helpers that look up theme attributes. Colours go through obtainStyledAttributes with a
 * fallback when unset, and style references go through the theme's resolveAttribute.
 * getThemedContext wraps a context so later lookups use another theme.
 */
package com.telnevel.shelton.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and style references from a context's theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int resolveColor(Context context, int attr) {
        // With the 0 fallback, an unset attribute reads as fully transparent.
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            // TypedArray instances are pooled, so this one is recycled in finally even when
            // getColor throws.
            a.recycle();
        }
    }

    /** Returns 0 when the attribute is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of references is followed to its end before resourceId
        // is read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Wraps the given context rather than changing it, so that context's own theme stays as it
        // was.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour, the colour content takes on the toolbar. */
    public static int getPrimaryColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryColor(Context themedContext, int fallback) {
        return resolveColor(themedContext, android.R.attr.textColorSecondary, fallback);
    }
}
