/*
 * Resolves theme attributes to resource ids and colours. getThemeResId finds a referenced theme,
 * and getThemedContext wraps a context in that theme. The colour getters then read one attribute
 * from that theme through a one-entry styled-attribute array.
 */
package com.callador.kicaumania;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the playback controls, read from the activity theme or from the toolbar theme that
 * its toolbar_theme attribute names.
 */
public class ThemeUtils {

    /** The theme resource an attribute of the context's theme points at, 0 when it is absent. */
    public static int getThemeResId(Context context, int attr) {
        final TypedValue value = new TypedValue();

        // Passing true follows references, so an attribute pointing at another ends at the final
        // resource, whose id is returned.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    /** A context whose theme is the given theme laid over the context's own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a themed context. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of a themed context, or the fallback when the theme has none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a colour attribute of the context's theme holds, 0 when it is absent. */
    public static int getThemeColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        // With a one-element attribute array the colour sits at index 0, and getColor gives the
        // fallback when the theme does not define it.
        final TypedArray array = context.obtainStyledAttributes(new int[] {attr});

        try {
            return array.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the array is returned even when getColor throws.
            array.recycle();
        }
    }
}
