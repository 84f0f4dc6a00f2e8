package com.telnevel.shelton.music;

/** The styleable arrays that custom views read. */
final class AttrResources {
    private AttrResources() {
    }

    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
