package com.beldanix.songs.lasthits;

/**
 * Attribute arrays for views that read their attributes by position.
 */
public final class AttrResources {

    private AttrResources() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /**
         * In the order AspectRatioImageView reads them: 0 fit flags, 1 height ratio, 2 ancestor
         * id, 3 width ratio.
         */
        public static final int[] AspectRatioImageView = {
            R.attr.fitConstraint, R.attr.heightRatio, R.attr.ratioParentId, R.attr.widthRatio
        };
    }
}
