/*
 * Static helpers over the Android theme machinery. Attribute lookups go through the context's
 * theme, and colour lookups go through a one-entry styled-attribute array that is always recycled.
 * Each public colour getter only chooses the attribute and the fallback colour.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points at, 0 when the theme has none. */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so data holds the attribute's own reference, such as a style id,
        // and not the value it points to.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getThemeColor(Context context, int attr) {
        return getThemeColor(context, attr, 0);
    }

    static int getTextColor(Context context) {
        // Falls back to opaque black when the theme sets no primary text colour.
        return getThemeColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        return getThemeColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getThemeColor(Context context, int attr, int fallback) {
        // The one-element array makes index 0 the requested attribute.
        android.content.res.TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the array is handed back even when getColor throws.
            a.recycle();
        }
    }
}
