/*
 * Static helpers that pick the app name: a positive string resource id wins, otherwise the
 * installed application label is loaded from the package manager.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.content.Context;

/** The app's name for share texts: the string resource given, or the application label. */
final class AppNames {
    private AppNames() {
    }

    /** The resource id of the application label. */
    static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int nameId) {
        // Zero, which is never a resource id, and negative ids fall through to the application
        // label.
        if (nameId > 0)
            return context.getString(nameId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
