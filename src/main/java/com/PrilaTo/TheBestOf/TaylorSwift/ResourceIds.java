/*
 * Gives custom views a named handle on the app's styleable array, kept in holders that can't be
 * instantiated.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

/** Resource ids that custom views read. */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleable {
        /** Index 0 lock flags, 1 height ratio, 2 reference view, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
