package com.dorvano.the.nature.healing;

// Resource ids that views read under names of their own.
public final class ResourceIds {
    /**
     * The same array object is kept, so index constants from R.styleable still apply to it.
     */
    public static final class Styleables {
        // The scrim attribute of all three ScrimInsets layouts; index 0 is insetForeground.
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
