package com.beldanix.songs.lasthits;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is loaded or shown.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
