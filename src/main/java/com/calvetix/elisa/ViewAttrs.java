package com.calvetix.elisa;

/**
 * The styleables the custom views read, taken from the generated R.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class styleable {
        // indexes: adjust, heightRatio, maxSizeAnchor, widthRatio (see AspectRatioImageView)
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
