/*
 * Gives the app's own label, from the package manager, as the title a share text uses when no
 * track is playing.
 */
package com.telnevel.shelton.music;

import android.content.Context;

/** The title a share text names when there is no track. */
public final class AppNameResolver {
    private AppNameResolver() {
    }

    /** Every activity of this app carries the app's label, so the index does not change it. */
    public static String getTitle(Context context, int activityIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
