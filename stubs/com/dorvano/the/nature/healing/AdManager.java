package com.dorvano.the.nature.healing;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service: it loads and shows no ads. It takes the screens' calls and leaves
 * the ad container (which may be null) untouched, however often it is called.
 */
public final class AdManager
{
    private AdManager() {
    }

    /** Would put a content ad into container. */
    public static void loadContentAd(Activity activity, ViewGroup container) {
    }

    /** Would refresh the ads when the screen comes back. */
    public static void refresh() {
    }
}
