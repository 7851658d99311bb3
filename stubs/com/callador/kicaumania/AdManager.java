package com.callador.kicaumania;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt. It lets the screens' ad calls run: the ad
 * container stays empty and a refresh does nothing.
 */
public class AdManager {

    public static void loadInto(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
