package com.rensalia.straykidsmypace;

/**
 * Styleable attribute arrays of the app's custom views.
 */
final class ViewAttributes {

    static final class Styleable {
        /** Indices: 0 aspectRatioMode, 1 heightRatio, 2 ratioParentId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
