package com.telnevel.shelton.music;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads and shows no ad, so the ad layout stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
