package com.callador.kicaumania;

import android.content.Context;

/**
 * The app's name, which the share text falls back to when nothing describes the current track.
 */
public class AppInfo {

    /** The string resource of the app's label. */
    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
